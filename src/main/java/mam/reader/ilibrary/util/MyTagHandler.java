package mam.reader.ilibrary.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags Html.fromHtml does not know: each <li> starts a bulleted line and a list
 * ends with a line break.
 */
public class MyTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Html.fromHtml calls this only for tags it does not handle itself.
		if (tag.equalsIgnoreCase("li") && opening) {
			output.append("\n\u2022 ");
		} else if ((tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) && !opening) {
			// This ends the last item's line. Each closing list tag adds one break.
			output.append("\n");
		}
	}
}
