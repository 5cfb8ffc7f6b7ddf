// Stand-in for the Radaee PDF SDK's PDFVPage (a page of the view); only used as a listener parameter type.
package com.radaee.view;

public class PDFVPage {
}
