/*
 * Binds users into rows through a view holder and sends clicks to the host context. The add and
 * remove buttons are mutually exclusive and follow User.isAdded. Binding the last row can also
 * call onLoadMore. The caller keeps notCount up to date with addNotCount and resets it through
 * clear.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Selectable users with add and remove buttons, reported to the context (a UserAdapterListener).
 * Binding the last row of a full page asks for more; skipped entries count towards the page.
 */
public class UserAdapter extends ArrayAdapter<User> {
	UserAdapterListener listener;
	AksaramayaApp app;
	int resource;
	boolean showEmail;
	/**
	 * This counts the entries of the current page that were left out. The load-more check adds it
	 * to the shown count, and clear() sets it back to zero.
	 */
	int notCount;

	class Holder {
		ImageView ivPhoto;
		MocoTextView tvName;
		MocoTextView tvEmail;
		ImageView ivAdd;
		ImageView ivRemove;
	}

	public interface UserAdapterListener {
		void onUserAdapterAdd(int position);
		void onUserAdapterRemoved(int position);
		void onLoadMore();
	}

	public UserAdapter(Context context, int resource) {
		super(context, resource);
		this.resource = resource;
		// The context has to be an Activity that implements UserAdapterListener. Otherwise one of
		// these casts throws ClassCastException.
		listener = (UserAdapterListener) context;
		app = (AksaramayaApp) ((Activity) context).getApplication();
	}

	public void showEmail(boolean showEmail) {
		this.showEmail = showEmail;
	}

	public void addNotCount() {
		notCount++;
	}

	@Override
	public void clear() {
		super.clear();
		notCount = 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated and its views are looked up once. A recycled row takes its cached
		// Holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			holder = new Holder();
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.user_adapter_ivPhoto);
			holder.tvName = (MocoTextView) convertView.findViewById(R.id.user_adapter_tvName);
			holder.tvEmail = (MocoTextView) convertView.findViewById(R.id.user_adapter_tvEmail);
			holder.ivAdd = (ImageView) convertView.findViewById(R.id.user_adapter_ivAdd);
			holder.ivRemove = (ImageView) convertView.findViewById(R.id.user_adapter_ivRemove);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		User user = getItem(position);
		app.getUniversalImageLoader().displayImage(user.getAvatar(), holder.ivPhoto,
				app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
		holder.tvName.setText(user.getName());
		holder.tvEmail.setText(user.getUsername());
		holder.tvEmail.setVisibility(showEmail ? View.VISIBLE : View.GONE);
		holder.ivAdd.setVisibility(user.isAdded() ? View.GONE : View.VISIBLE);
		holder.ivRemove.setVisibility(user.isAdded() ? View.VISIBLE : View.GONE);
		// The click listeners are replaced on every bind, so a recycled row reports the position
		// it now shows, not the one it showed before.
		holder.ivAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUserAdapterAdd(position);
			}
		});
		holder.ivRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUserAdapterRemoved(position);
			}
		});

		// This fires only on the last row, and only when shown plus skipped entries make a full
		// page. With PER_PAGE at 20, 18 rows and notCount 2 give 20, so binding row 17 asks for
		// more; 15 rows and no skips do not. It fires again each time that row is bound.
		if (position == getCount() - 1 && getCount() + notCount >= app.PER_PAGE)
			listener.onLoadMore();
		return convertView;
	}
}
