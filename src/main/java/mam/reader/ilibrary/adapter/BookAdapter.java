/*
 * Binds BookItem entries to rows of a shelf list or grid, one inflated layout per row with its
 * child views cached in a Holder stored as the row's tag. The loadWhat mode, matched against
 * ShelfBookFragment's constants, picks the popup menu, what delete confirms and whether the read
 * percentage shows. The info and close controls flip a per-item edit flag through setInEditMode,
 * then redraw so the info panel appears or hides. Drawing the last row of a full page calls the
 * hosting activity's onLastItem, so the host can load more.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.shelf.ShelfBookFragment;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.view.MocoTextView;

public class BookAdapter extends ArrayAdapter<BookItem> {

	/**
	 * The context cast to Activity, needed to start activities, read resources and show the
	 * confirm dialog.
	 */
	private Activity mContext;
	private int resource;
	/**
	 * Shelf mode compared with ShelfBookFragment.LOAD_CURRENT_BOOK, LOAD_WANTED_BOOK and
	 * LOAD_BORROW_HISTORY; any other value gets the general menu.
	 */
	private int loadWhat;
	/**
	 * Holds the holder of the row most recently drawn, reassigned in each getView call.
	 */
	private Holder holder;
	private AksaramayaApp app;
	/**
	 * When true, each drawn row's cover height is recomputed from the parent width; the
	 * constructor sets it true.
	 */
	private boolean rescale;
	private BookAdapterListener listener;

	/**
	 * Action codes put in the confirm dialog bundle under ConfirmDialogFragment.ACTION, one per
	 * deletable shelf mode.
	 */
	public static int DELETE_CURRENT = 1;
	public static int DELETE_WANT = 3;
	public static int DELETE_HISTORY = 2;

	/**
	 * Static, so the path set when a current book's delete is chosen can be read through the
	 * class, outside the dialog bundle.
	 */
	public static File file;
	private int columnCount; 
	
	/**
	 * The context must be an Activity that implements BookAdapterListener, or the casts throw
	 * ClassCastException; with rescale on, columnNumber must be non-zero or the width division
	 * throws.
	 */
	public BookAdapter(Context context, int resource, int loadWhat,
			int columnNumber) {
		super(context, resource);
		mContext = (Activity) context;
		app = (AksaramayaApp) mContext.getApplication();
		this.resource = resource;
		this.loadWhat = loadWhat;
		this.columnCount = columnNumber;
		listener = (BookAdapterListener) context;
		rescale = true;
	}

	public void setRescale(boolean rescale) {
		this.rescale = rescale;
	}

	public void setLoadWhat(int loadWhat) {
		this.loadWhat = loadWhat;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is built only when no recycled view is passed; the lookups are done once and
		// kept in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(resource, null);
			holder = new Holder();

			holder.ivCover = (ImageView) convertView
					.findViewById(R.id.book_item_ivCover);
			holder.ivIsFreeBooks = (ImageView) convertView
					.findViewById(R.id.book_item_ivIsFree);
			holder.tvTitle = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvTitle);
			holder.tvAuthors = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvAuthor);
			holder.tvTotalReads = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvReadTotal);
			holder.tvTotalReviews = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvReviewTotal);
			holder.tvTotalWant = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvWantTotal);
			holder.ivInfo = (ImageView) convertView
					.findViewById(R.id.book_item_ivInfo);
			holder.tvInfo = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvInfo);
			holder.btnMore = (ImageButton) convertView
					.findViewById(R.id.book_item_btnMore);
			holder.content = convertView
					.findViewById(R.id.book_item_panel_content);
			holder.info = convertView
					.findViewById(R.id.book_item_panel_info);
			holder.tvPercent = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvPercent);
			holder.tvPercentSymbol = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvPercentSymbol);
			holder.tvCloseInfo = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvCloseInfo);
			holder.ivHasQueue = (ImageView) convertView
					.findViewById(R.id.book_item_ivQueue);

			holder.tvTotalReadsAndReviews = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvTotalReadsAndReviews);
			holder.tvTotalQueue = (MocoTextView) convertView
					.findViewById(R.id.book_item_tvTotalQueue);
			
			holder.tvExpired = (MocoTextView) convertView.findViewById(R.id.book_item_tvExpired);
			
			holder.tvType = (MocoTextView) convertView.findViewById(R.id.book_item_tvType);
			holder.ivIconType = (ImageView) convertView.findViewById(R.id.book_item_ivIconType);
			
			holder.vAudio = convertView.findViewById(R.id.book_item_vAudio);
			holder.vBook = convertView.findViewById(R.id.book_item_vBook);
			holder.ivCover2 = (ImageView) convertView.findViewById(R.id.book_item_ivCover2);
			
			holder.tvDLS = (MocoTextView) convertView.findViewById(R.id.book_item_tvDLS);
			holder.tvDLS2 = (MocoTextView) convertView.findViewById(R.id.book_item_tvDLS2);
			convertView.setTag(holder);
		}

		// cover height is 4/3 of the column width
		if (rescale) {
			int width = parent.getWidth();
			// With a parent 1080 px wide and 3 columns, itemWidth is 360 - 30 = 330 and height is
			// 330 + 110 = 440.
			int itemWidth = (width / columnCount) - 30;
			int height = itemWidth + (itemWidth / 3);
			app.log(this, "height : " + columnCount);
			holder.ivCover.getLayoutParams().height = height;
		}

		holder = (Holder) convertView.getTag(); 

		final BookItem book = getItem(position);

		// Edit mode shows the info panel; the percent is shown only on the current-books shelf and
		// is truncated by the int cast, so 42.7 shows as "42".
		if (book.isInEditMode()) {

			if (holder.info != null) {
				holder.info.setVisibility(View.VISIBLE);

				if (loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
					holder.tvPercent.setVisibility(View.VISIBLE);
					holder.tvPercent.setText(String.valueOf((int) book.getItem()
							.getReadPrecentage()));
				} else {
					holder.tvPercent.setVisibility(View.GONE);
				}
			}
		} else {
			if (holder.info != null) {
				holder.info.setVisibility(View.GONE);
			}
		}

		if (holder.btnMore != null) {
			// A focusable child in a list row takes focus from the row, so the button is made
			// unfocusable and row clicks still reach the list.
			holder.btnMore.setFocusable(false);
			holder.btnMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					PopupMenu menu = new PopupMenu(getContext(), v);
					app.log(this, "" + loadWhat);
					// The current and general shelves offer a reduced menu when
					// app.isConnReachable() is false; the wanted and history shelves only offer
					// delete.
					if (loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
						if (app.isConnReachable())
							menu.getMenuInflater().inflate(
									R.menu.book_item_menu_current,
									menu.getMenu());
						else
							menu.getMenuInflater().inflate(
									R.menu.book_item_menu_current_no_conn,
									menu.getMenu());
					} else {
						if (loadWhat == ShelfBookFragment.LOAD_WANTED_BOOK
								|| loadWhat == ShelfBookFragment.LOAD_BORROW_HISTORY) {
							menu.getMenuInflater().inflate(
									R.menu.book_item_only_delete,
									menu.getMenu());
						} else {
							if (app.isConnReachable())
								menu.getMenuInflater().inflate(
										R.menu.book_item_menu, menu.getMenu());
							else
								menu.getMenuInflater().inflate(
										R.menu.book_item_menu_no_conn,
										menu.getMenu());
						}
					}

					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {

							switch (item.getItemId()) {
							case R.id.book_item_menu_recommend:
								// Without login the login screen is started for a result with
								// LOGIN_REQUEST_CODE, and the recommendation is not sent.
								if (app.isLoggedIn()) {
									Intent intent = new Intent(mContext,
											SendThingToFriends.class);
									intent.putExtra(
											SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT,
											SendThingToFriends.SEND_BOOK_RECOMMENDATION);
									intent.putExtra(
											SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM,
											getItem(position));
									((Activity) getContext()).startActivity(intent);
								} else {
									Intent intent = new Intent(mContext,
											LoginActivity.class);
									((Activity) getContext())
											.startActivityForResult(
													intent,
													AksaramayaApp.LOGIN_REQUEST_CODE);
								}
								break;

							case R.id.book_item_menu_share:

								app.reportEvent("Book", "Share", getItem(position).getBook().getTitle(), 0l);
								app.shareLinkOrText((Activity) getContext(), getItem(position).getBook().getUrlProfile(), getItem(position).getBook().getTitle());
								break;

							case R.id.book_item_menu_delete:

								// The bundle's action, id and message depend on the shelf; with
								// any other loadWhat only the title and position are set.
								ConfirmDialogFragment frag = new ConfirmDialogFragment();
								Bundle bundle = new Bundle();

								if (loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
									bundle.putInt(ConfirmDialogFragment.ACTION,
											DELETE_CURRENT);
									// The current and history shelves use the item's id, the
									// wanted shelf uses the queue's id.
									bundle.putLong(ConfirmDialogFragment.ID,
											book.getItem().getId());
									bundle.putString(
											ConfirmDialogFragment.MESSAGE,
											mContext.getResources().getString(
													R.string.are_you_sure_return));

									String url = getItem(position).getItem()
											.getOut();
									// Takes the text after the last slash of getOut(), so
									// ".../books/abc.epub" gives "abc.epub".
									String file_name = url.substring(
											url.lastIndexOf("/") + 1,
											url.length());

									// The file name is a dot, the stored email preference, an
									// underscore and that name, inside Constant.bookDirectory.
									file = new File(
											Constant.bookDirectory(mContext),
											"."
													+ app.getSharedPreferences()
															.getString("email",
																	"") + "_"
													+ file_name);

								}
								if (loadWhat == ShelfBookFragment.LOAD_WANTED_BOOK) {
									bundle.putInt(ConfirmDialogFragment.ACTION,
											DELETE_WANT);
									bundle.putLong(ConfirmDialogFragment.ID,
											book.getQueue().getId());
									bundle.putString(
											ConfirmDialogFragment.MESSAGE,
											mContext.getResources().getString(
													R.string.are_you_sure_delete));
								}
								if (loadWhat == ShelfBookFragment.LOAD_BORROW_HISTORY) {
									bundle.putInt(ConfirmDialogFragment.ACTION,
											DELETE_HISTORY);
									bundle.putLong(ConfirmDialogFragment.ID,
											book.getItem().getId());
									bundle.putString(
											ConfirmDialogFragment.MESSAGE,
											mContext.getResources().getString(
													R.string.are_you_sure_delete));
								}
								bundle.putString(ConfirmDialogFragment.TITLE,
										mContext.getResources().getString(
												R.string.confirm));
								bundle.putInt(ConfirmDialogFragment.POSITION,
										position);
								frag.setArguments(bundle);
								// Needs the context to be a FragmentActivity, since the dialog is
								// shown through its support fragment manager.
								frag.show(((FragmentActivity) getContext())
										.getSupportFragmentManager(), "confirm");
								break;
							}
							return true;
						}

					});

					menu.show();

				}
			});

		}

		if (holder.ivInfo != null && holder.tvInfo != null) {
			if (loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
				// Only the current-books shelf lets the info icon or label open the info panel;
				// the redraw re-runs getView so the panel shows.
				holder.tvInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setInEditMode(position, true);
						notifyDataSetChanged();

					}
				});

				holder.ivInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setInEditMode(position, true);
						notifyDataSetChanged();

					}
				});
			}

		}

		if (holder.tvCloseInfo != null) {
			// Kept unfocusable like the more button, so the row still gets clicks.
			holder.tvCloseInfo.setFocusable(false);
			holder.tvCloseInfo.setFocusableInTouchMode(false);
			holder.tvCloseInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setInEditMode(position, false);
					notifyDataSetChanged();

				}
			});
		}

		if (holder.tvExpired != null) {
			// The expiry label shows only when the item has a non-empty end value, followed by its
			// remaining days.
			if (book.getItem() != null) {
				if (book.getItem().getEnd() != null && book.getItem().getEnd().length() > 0) {
					holder.tvExpired.setText(mContext.getString(R.string.expired) + " "+ book.getItem().getRemainingDays());
					holder.tvExpired.setVisibility(View.VISIBLE);
				} else {
					holder.tvExpired.setVisibility(View.GONE);
				}
			}
		}
		
		// Extensions ending in "mp3" or "mp4" use the audio panel and load the cover into
		// ivCover2; any other or null extension uses the book panel and ivCover.
		if (book.getBook().getExtension() != null && (book.getBook().getExtension().endsWith("mp3") || book.getBook().getExtension().endsWith("mp4"))) {
			
			holder.vAudio.setVisibility(View.VISIBLE);
			holder.vBook.setVisibility(View.GONE);
			app.getUniversalImageLoader().displayImage(
					book.getBook().getCover(), holder.ivCover2,
					app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER),
					app.getFirstAnimationDisplay());
			
		} else {
			
			holder.vAudio.setVisibility(View.GONE);
			holder.vBook.setVisibility(View.VISIBLE);
			app.getUniversalImageLoader().displayImage(
					book.getBook().getCover(), holder.ivCover,
					app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER),
					app.getFirstAnimationDisplay());
		}

		
		// The regex strips leading whitespace from the title only.
		holder.tvTitle.setText(book.getBook().getTitle().replaceFirst("^\\s*", ""));

		holder.tvAuthors.setText(book.getBook().getAuthors());

		// Each statistic view is filled only when the layout has it and the book has statistics.
		if (holder.tvTotalReads != null && book.getStatistic() != null) {
			holder.tvTotalReads.setText(book.getStatistic().getTotalBorrow()
					+ " "
					+ mContext.getResources().getString(R.string.reader) + " .");
		}

		if (holder.tvTotalReviews != null && book.getStatistic() != null) {
			holder.tvTotalReviews.setText(" "
					+ book.getStatistic().getTotalReviews() 
					+ " " + mContext.getResources().getString(R.string.review) + " .");
		}

		if (holder.tvTotalWant != null && book.getStatistic() != null) {
			holder.tvTotalWant.setText(book.getStatistic().getTotalWishlist()
					+ "");
		}

		if (holder.ivIsFreeBooks != null) {
			// The free-book marker is always hidden.
			holder.ivIsFreeBooks.setVisibility(View.GONE);
		}

		// The queue icon shows active or inactive from the statistic's hasQueue flag.
		if (holder.ivHasQueue != null && book.getStatistic() != null) {
			if (book.getStatistic().isHasQueue()) {
				holder.ivHasQueue.setImageResource(R.drawable.queue);
			} else {
				holder.ivHasQueue.setImageResource(R.drawable.queue_inactive);
			}
		}

		if (holder.tvTotalQueue != null && book.getStatistic() != null) {
			holder.tvTotalQueue
					.setText(String.valueOf(book.getStatistic().getTotalQueues()));
		}

		if (holder.tvTotalReadsAndReviews != null && book.getStatistic() != null) {
			holder.tvTotalReadsAndReviews.setText(book.getStatistic()
					.getTotalBorrow()
					+ " "
					+ mContext.getResources().getString(R.string.reader)
					+ ". "
					+ book.getStatistic().getTotalReviews()
					+ " "
					+ mContext.getResources().getString(R.string.review));
		}
		
		// The type label reads "Audio" for mp3 and "Video" for mp4 with matching icons; both are
		// hidden otherwise.
		if (holder.tvType != null) {
			if (book.getBook().getExtension() != null) {
				if (book.getBook().getExtension().endsWith("mp3")) {
					holder.tvType.setVisibility(View.VISIBLE);
					holder.ivIconType.setVisibility(View.VISIBLE);
					holder.tvType.setText("Audio");
					holder.ivIconType.setImageResource(R.drawable.ic_headset);
				} else if (book.getBook().getExtension().endsWith("mp4")) {
					holder.tvType.setVisibility(View.VISIBLE);
					holder.ivIconType.setVisibility(View.VISIBLE);
					holder.tvType.setText("Video");
					holder.ivIconType.setImageResource(R.drawable.ic_play2);
				} else {
					holder.tvType.setVisibility(View.GONE);
					holder.ivIconType.setVisibility(View.GONE);
				}
			} else {
				holder.tvType.setVisibility(View.GONE);
				holder.ivIconType.setVisibility(View.GONE);
			}

		}
		
		if (holder.tvDLS != null && holder.tvDLS2 != null) {
			// Both DLS labels show or hide together on isDLSBook().
			if (book.isDLSBook()) {
				holder.tvDLS.setVisibility(View.VISIBLE);
				holder.tvDLS2.setVisibility(View.VISIBLE);
			} else {
				holder.tvDLS.setVisibility(View.GONE);
				holder.tvDLS2.setVisibility(View.GONE);
			}
				
				
		}
		
		// reaching the last item of a full page asks the listener for more
		if (position + 1 == getCount()){
			// A shorter list is treated as the final page, so no more are asked for; the call runs
			// each time the last row is drawn, so it may repeat.
			if (getCount() >= app.PER_PAGE) {
				app.log(this, "LISTNER "
						+ (listener == null ? "NULL" : "NOT NULL"));
				listener.onLastItem(loadWhat);
			}
		}

		return convertView;
	}

	/**
	 * Sets only the item's flag; the caller must call notifyDataSetChanged for rows to redraw.
	 */
	public void setInEditMode(int position, boolean mode) {
		getItem(position).setInEditMode(mode);
	}

	/**
	 * Caches a row's child views; a field stays null when the layout lacks that view, which is why
	 * getView checks before use.
	 */
	private class Holder {
		ImageView ivCover;
		MocoTextView tvTitle;
		MocoTextView tvAuthors;
		MocoTextView tvTotalReads;
		MocoTextView tvTotalWant;
		MocoTextView tvTotalReviews;
		MocoTextView tvInfo;
		MocoTextView tvPercent;
		MocoTextView tvPercentSymbol;
		MocoTextView tvExpired;
		MocoTextView tvDLS;
		MocoTextView tvDLS2;
		
		ImageButton btnMore;
		ImageView ivInfo;
		ImageView ivIsFreeBooks;
		View content;
		View info;
		MocoTextView tvCloseInfo;
		ImageView ivHasQueue;
		MocoTextView tvTotalQueue;
		MocoTextView tvTotalReadsAndReviews;
		MocoTextView tvType;
		ImageView ivIconType;
		
		View vAudio;
		View vBook;
		ImageView ivCover2;
	}

	/**
	 * Implemented by the hosting activity, which the constructor casts to it.
	 */
	public static interface BookAdapterListener {
		public void onLastItem(int loadWhat);
	}
}
