/*
 * Builds a popup of action buttons on top of the PopupWindows base, inflating a horizontal or
 * vertical layout that holds six track containers and two arrow images. addActionItem inflates one
 * button per item, routes it and its optional separator into a track, and attaches a click
 * handler. The handler calls the item listener, swaps the icon drawables so the clicked position
 * shows its active icon, and changes the fourth track's visibility. It then dismisses the popup
 * unless the item is sticky. show measures the inflated view, places it above a rectangle built
 * from the anchor's screen location, positions the down arrow and picks an animation style from
 * where the arrow lands. mChildPos, the per-track insert counters and imgView are shared between
 * adding items and handling clicks, so all items should be added before showing.
 */
package com.radaee.quickaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.radaee.viewlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window, shows action list as icon and text.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	/**
	 * Inflated by setRootViewId and handed to setContentView; show measures it for the popup
	 * height and, once, its width.
	 */
	private View mRootView;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private final LayoutInflater mInflater;
	/**
	 * Six containers from the inflated layout; addActionItem picks one per button and per
	 * separator, so both layouts must define all six ids or the first addActionItem call fails on
	 * a null track.
	 */
	private ViewGroup mFirstTrack;
	private ViewGroup mSecondTrack;
	private ViewGroup mThirdTrack;
	private ViewGroup mFourthTrack;
	private ViewGroup mFifthTrack;
	private ViewGroup mSixthTrack;
	private ScrollView mScroller;
	/**
	 * 0 selects the horizontal layouts and enables separators; any other value selects the
	 * vertical layouts.
	 */
	private final int mOrientation;

	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	/**
	 * Next child index for each track; each counter increments after an addView into its own
	 * track, so children stay in add order and a separator lands just before a button that follows
	 * it in the same track.
	 */
	private int mFirstInsertPos;
	private int mSecondInsertPos;
	private int mThirdInsertPos;
	private int mFourthInsertPos;
	private int mFifthInsertPos;
	private int mSixthInsertPos;
	/**
	 * Index in this list equals the pos captured by each click handler, because mChildPos and this
	 * list both grow by one per addActionItem call.
	 */
	private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();

	/**
	 * Set just before a non-sticky dismissal and cleared by show, so onDismiss can tell an
	 * action-driven close from any other.
	 */
	private boolean mDidAction;

	/**
	 * Count of items added so far; its value at add time becomes the item's pos and decides
	 * whether a separator is inserted.
	 */
	private int mChildPos;
	/**
	 * 1 to 4 pick a fixed style in setAnimationStyle; 5, set by the constructor, picks one from
	 * the arrow position.
	 */
	private int mAnimStyle;
	/**
	 * The icon view actually used by each item that has an icon, either iv_icon or iv_color, in
	 * add order; the click handler indexes it by item position, so index i matches item i only
	 * while every earlier item carried an icon.
	 */
	private final ArrayList<ImageView> imgView = new ArrayList<>();
	/**
	 * 0 means not yet measured; show stores the first measured width and reuses it on later calls,
	 * so items added after the first show do not change it.
	 */
	private int mRootWidth = 0;
	/**
	 * When true, addActionItem uses the alternate routing keyed on the speech and remove_mark
	 * titles instead of make_quotes and remove_mark.
	 */
	private boolean mConfigIlib;

	/**
	 * Converts via the display density and truncates with the int cast: 8 dp at density 2.0 gives
	 * 16 px, while 1.5 dp at density 1.5 gives 2.25 and so 2 px.
	 */
	public static int dpToPx(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to the number of added items minus
	 * one.
	 */
	public ActionItem getActionItem(int index) {
		return this.mActionItems.get(index);
	}

	/**
	 * Constructor; the layout is chosen by orientation.
	 * 
	 * @param context  Context
	 * @param orientation orientation horizontal (0) or vertical
	 * @param configIlib configIlib
	 */
	@SuppressLint("InflateParams")
	public QuickAction(Context context, int orientation, boolean configIlib) {
		super(context);

		this.mOrientation = orientation;
		this.mConfigIlib = configIlib;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// The layout is inflated here, so the inflater must already be set above.
		if (this.mOrientation == 0) {
			this.setRootViewId(R.layout.popup_horizontal_pdf);
		} else {
			this.setRootViewId(R.layout.popup_vertical_pdf);
		}

		// automatic animation style
		this.mAnimStyle = 5;
		// Starts item numbering at 0; the click handler's pos checks for 0 to 5 depend on this.
		this.mChildPos = 0;
	}


	/**
	 * Set root view.
	 *
	 * @param id Layout resource id
	 */
	@SuppressLint("InflateParams")
	public void setRootViewId(int id) {
		// Replaces every view field; insert counters and mChildPos are not reset, so this should
		// run before any addActionItem call.
		this.mRootView = this.mInflater.inflate(id, null);
		this.mFirstTrack = (ViewGroup) this.mRootView.findViewById(R.id.first_tracks);
		this.mSecondTrack = (ViewGroup) this.mRootView.findViewById(R.id.second_tracks);
		this.mThirdTrack = (ViewGroup) this.mRootView.findViewById(R.id.third_tracks);
		this.mFourthTrack = (ViewGroup) this.mRootView.findViewById(R.id.fourth_tracks);
		this.mFifthTrack = (ViewGroup) this.mRootView.findViewById(R.id.five_tracks);
		this.mSixthTrack = (ViewGroup) this.mRootView.findViewById(R.id.six_tracks);

		this.mArrowDown = (ImageView) this.mRootView.findViewById(R.id.arrow_down);
		this.mArrowUp = (ImageView) this.mRootView.findViewById(R.id.arrow_up);

		this.mScroller = (ScrollView) this.mRootView
				.findViewById(R.id.scroller);

		this.mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.setContentView(this.mRootView);
	}

	/**
	 * Listener for item click.
	 *
	 * @param listener the listener
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.mItemClickListener = listener;
	}


	/**
	 * Adds an action item and places it in one of the tracks.
	 *
	 * @param actionItem the item to add
	 * @param addSeparator put the item in the second (color) track
	 * @param addQuotes put the item in the sixth track
	 */
	public void addActionItem(ActionItem actionItem, Boolean addSeparator, Boolean addQuotes) {
		// Added first so getActionItem(pos) finds this item when its button is clicked;
		// addSeparator and addQuotes are unboxed, so a null for either throws NullPointerException
		// once that flag is read.
		this.mActionItems.add(actionItem);

		final String title = actionItem.getTitle();
		final Drawable icon = actionItem.getIcon();
		// Hidden on each add; only a click on an item can show it again.
		mFourthTrack.setVisibility(View.GONE);
		@SuppressLint("InflateParams") final View container;

		if (this.mOrientation == 0) {
			container = this.mInflater.inflate(
					R.layout.action_item_horizontal_pdf, null);
		} else {
			container = this.mInflater.inflate(
					R.layout.action_item_vertical_pdf, null);
		}
		// Each item layout carries two image slots; iv_color takes the icon for items in the
		// second track and iv_icon takes it otherwise, the unused slot being hidden.
		final ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		final ImageView img2 = (ImageView) container.findViewById(R.id.iv_color);
		final TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (icon != null) {
			if (addSeparator) {
				img2.setImageDrawable(icon);
				img.setVisibility(View.GONE);
				imgView.add(img2);
			} else {
				img.setImageDrawable(icon);
				img2.setVisibility(View.GONE);
				imgView.add(img);
			}
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
			text.setVisibility(View.VISIBLE);
			// Titles equal to the make_quotes, remove_mark or speech strings are drawn bold.
			if (title.equals(mContext.getString(R.string.make_quotes)) || title.equals(mContext.getString(R.string.remove_mark)) || title.equals(mContext.getString(R.string.speech))) {
				text.setTypeface(null, Typeface.BOLD);
			}
		} else {
			text.setVisibility(View.GONE);
		}
		// Captured by value so each handler keeps its own position even though mChildPos keeps
		// growing.
		final int pos = this.mChildPos;
		final int actionId = actionItem.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon swap below runs only when an item listener is registered; the
				// visibility change and dismissal further down run regardless.
				if (QuickAction.this.mItemClickListener != null) {
					QuickAction.this.mItemClickListener.onItemClick(
							QuickAction.this, pos, actionId);

					// For pos 0 or 1 the clicked item's iv_icon gets the active drawable; for 2 to
					// 5 its iv_color does. Every other index from 0 to 5 below the item count is
					// reset to its inactive drawable, e.g. a click on pos 3 with six items makes
					// green active and resets 0, 1, 2, 4 and 5.
					if (pos == 0) {
						img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_underline_active));

						// The local img2 inside each loop shadows the captured color view; it
						// refers to imgView entry i, not to the clicked item.
						for (int i = 0; i < mActionItems.size(); i++) {
							if (i == 1) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_striketrough));
							}
							if (i == 2) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_yellow));
							}
							if (i == 3) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_green));
							}
							if (i == 4) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_magenta));
							}
							if (i == 5) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_purple));
							}
						}
					} else if (pos == 1) {
						img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_striketrough_active));

						for (int i = 0; i < mActionItems.size(); i++) {
							if (i == 0) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_underline));
							}
							if (i == 2) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_yellow));
							}
							if (i == 3) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_green));
							}
							if (i == 4) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_magenta));
							}
							if (i == 5) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_purple));
							}
						}
					} else if (pos == 2) {
						// From pos 2 on, the active drawable goes into the captured color view,
						// matching items that were added with addSeparator.
						img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_yellow_active));

						for (int i = 0; i < mActionItems.size(); i++) {
							if (i == 0) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_underline));
							}
							if (i == 1) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_striketrough));
							}
							if (i == 3) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_green));
							}
							if (i == 4) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_magenta));
							}
							if (i == 5) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_purple));
							}
						}
					} else if (pos == 3) {
						img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_green_active));

						for (int i = 0; i < mActionItems.size(); i++) {
							if (i == 0) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_underline));
							}
							if (i == 1) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_striketrough));
							}
							if (i == 2) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_yellow));
							}
							if (i == 4) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_magenta));
							}
							if (i == 5) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_purple));
							}
						}
					} else if (pos == 4) {
						img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_magenta_active));

						for (int i = 0; i < mActionItems.size(); i++) {
							if (i == 0) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_underline));
							}
							if (i == 1) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_striketrough));
							}
							if (i == 2) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_yellow));
							}
							if (i == 3) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_green));
							}
							if (i == 5) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_purple));
							}
						}
					} else if (pos == 5) {
						img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_purple_active));

						for (int i = 0; i < mActionItems.size(); i++) {
							if (i == 0) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_underline));
							}
							if (i == 1) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_striketrough));
							}
							if (i == 2) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_yellow));
							}
							if (i == 3) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_green));
							}
							if (i == 4) {
								ImageView img2 = imgView.get(i);
								img2.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlight_magenta));
							}
						}
					}
				}

				// toggle the fourth track for all but these actions; 1010 hides it
				if (actionId != 1005 &&
						actionId != 1011 &&
						actionId != 1012) {
					// Ids 1005, 1011 and 1012 leave the track as it is; for any other id a hidden
					// track becomes visible, and a visible one is hidden only by 1010.
					if (mFourthTrack.getVisibility() == View.VISIBLE) {
						if (actionId == 1010) {
							mFourthTrack.setVisibility(View.GONE);
						}
					} else {
						mFourthTrack.setVisibility(View.VISIBLE);
					}
				}


				// pos doubles as the list index; setting mDidAction before dismiss keeps onDismiss
				// from notifying the dismiss listener for this close.
				if (!getActionItem(pos).isSticky()) {
					QuickAction.this.mDidAction = true;
					QuickAction.this.dismiss();
				}

			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Separators exist only in the horizontal layout and never before the first item; each
		// goes into a track chosen by the same flags and titles as its button, though not always
		// the same track the button gets.
		if (this.mOrientation == 0 && this.mChildPos != 0) {
			final View separator = this.mInflater.inflate(
					R.layout.horiz_separator, null);

			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			separator.setLayoutParams(params);
			// Both paddings convert dimension values through dpToPx; only start and end padding
			// are set, top and bottom stay 0.
			if (addSeparator) {
				if (checkIsTablet()) {
					separator.setPaddingRelative(dpToPx(mContext.getResources().getDimensionPixelSize(R.dimen.distance_1dp), mContext), 0,
							dpToPx(mContext.getResources().getDimensionPixelSize(R.dimen.distance_2dp), mContext), 0);
				} else {
					separator.setPaddingRelative(dpToPx(mContext.getResources().getDimensionPixelSize(R.dimen.distance_1dp), mContext), 0,
							dpToPx(mContext.getResources().getDimensionPixelSize(R.dimen.distance_2dp), mContext), 0);
				}
				mSecondTrack.addView(separator, mSecondInsertPos);
				mSecondInsertPos++;
			} else {
				// Separator routing: no title goes to the first track, addQuotes to the sixth;
				// otherwise remove_mark goes to the third, speech (with mConfigIlib) or
				// make_quotes (without it) to the fifth, and any other title to the fourth.
				if (title != null) {
					if (addQuotes) {
						mSixthTrack.addView(separator, mSixthInsertPos);
						mSixthInsertPos++;
					} else {
						if (mConfigIlib) {
							mFourthTrack.setVisibility(View.GONE);
							if (title.equals(mContext.getString(R.string.remove_mark))) {
								mThirdTrack.addView(separator, mThirdInsertPos);
								mThirdInsertPos++;
							} else if (title.equals(mContext.getString(R.string.speech))) {
								mFifthTrack.addView(separator, mFifthInsertPos);
								mFifthInsertPos++;
							} else {
								mFourthTrack.addView(separator, mFourthInsertPos);
								mFourthInsertPos++;
							}
						} else {
							if (title.equals(mContext.getString(R.string.make_quotes))) {
								mFifthTrack.addView(separator, mFifthInsertPos);
								mFifthInsertPos++;
							} else if (title.equals(mContext.getString(R.string.remove_mark))) {
								mThirdTrack.addView(separator, mThirdInsertPos);
								mThirdInsertPos++;
							} else {
								mFourthTrack.addView(separator, mFourthInsertPos);
								mFourthInsertPos++;
							}
						}
					}

				} else {
					mFirstTrack.addView(separator, mFirstInsertPos);
					mFirstInsertPos++;
				}
			}
		}

		// Button routing: addSeparator wins over every other rule and goes to the second track, no
		// title goes to the first, addQuotes to the sixth; otherwise remove_mark goes to the
		// fourth, speech (with mConfigIlib) or make_quotes (without it) to the third, and any
		// other title to the fifth.
		if (addSeparator) {
			mSecondTrack.addView(container, mSecondInsertPos);
			mSecondInsertPos++;
		} else {
			if (title != null) {
				if (addQuotes) {
					mSixthTrack.addView(container, mSixthInsertPos);
					mSixthInsertPos++;
				} else {
					// With mConfigIlib the fifth track is hidden on each such add, even though
					// other titles are added to it.
					if (mConfigIlib) {
						mFifthTrack.setVisibility(View.GONE);
						if (title.equals(mContext.getString(R.string.remove_mark))) {
							mFourthTrack.addView(container, mFourthInsertPos);
							mFourthInsertPos++;
						} else if (title.equals(mContext.getString(R.string.speech))) {
							mThirdTrack.addView(container, mThirdInsertPos);
							mThirdInsertPos++;
						} else {
							mFifthTrack.addView(container, mFifthInsertPos);
							mFifthInsertPos++;
						}
					} else {
						if (title.equals(mContext.getString(R.string.make_quotes))) {
							mThirdTrack.addView(container, mThirdInsertPos);
							mThirdInsertPos++;
						} else if (title.equals(mContext.getString(R.string.remove_mark))) {
							mFourthTrack.addView(container, mFourthInsertPos);
							mFourthInsertPos++;
						} else {
							mFifthTrack.addView(container, mFifthInsertPos);
							mFifthInsertPos++;
						}
					}

				}

			} else {
				mFirstTrack.addView(container, mFirstInsertPos);
				mFirstInsertPos++;
			}
		}

		// Advanced last so the separator test and the captured pos above both saw this item's own
		// index.
		this.mChildPos++;
	}

	/**
	 * Show quickaction popup. Popup is positioned above the anchor area.
	 */
	public void show(View anchor, int selectionTop, int selectionBottom) {
		// preShow comes from the base class and runs before any measuring or positioning.
		this.preShow();

		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// selectionTop is added to the x coordinate and selectionBottom to the y, so they act as
		// the rectangle's width and height: location (100, 500) with 200 and 40 gives left 100,
		// top 500, right 300, bottom 540.
		final Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ selectionTop, location[1] + selectionBottom);

		// Cleared on each show so a dismissal without a non-sticky click reaches the dismiss
		// listener.
		this.mDidAction = false;

		this.mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Height is re-measured on every call; only the width is cached.
		int rootHeight = this.mRootView.getMeasuredHeight();
		if (this.mRootWidth == 0) {
			this.mRootWidth = this.mRootView.getMeasuredWidth();
		}

		final int screenWidth = this.mWindowManager.getDefaultDisplay().getWidth();
		final int screenHeight = this.mWindowManager.getDefaultDisplay().getHeight();

		int xPos;
		int yPos;

		xPos = anchorRect.left;

		// Example: left 100, width 300, screen 360 gives 400 > 360, so x becomes max(100 - (300 -
		// 200), 0) = 0 with selectionTop 200.
		if (xPos + this.mRootWidth > screenWidth) { //超出屏幕则移动
			xPos = Math.max(xPos - (this.mRootWidth - selectionTop), 0);
		} else {
			/*Code used when mRootWidth < selectionTop*/
			if (selectionTop > this.mRootWidth) {
				// When the rectangle is wider than the popup it centres on it: left 0,
				// selectionTop 300, popup width 200 gives x = 150 - 100 = 50.
				xPos = (anchorRect.centerX() - (this.mRootWidth / 2));
			}
		}

		// Arrow offset is measured from the popup's own left edge; in the first example it is 200
		// - 0 = 200.
		int arrowPos = anchorRect.centerX() - xPos;

		// The popup's bottom edge meets the rectangle's top, so it always opens above; a negative
		// y is passed on unchanged.
		yPos = anchorRect.top - rootHeight;

		// The down arrow is always requested, matching the above-the-anchor placement.
		this.showArrow(R.id.arrow_down, arrowPos);

		// Receives the rectangle's centre in screen coordinates, not the popup-relative arrowPos.
		this.setAnimationStyle(screenWidth, anchorRect.centerX());
		this.mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Set animation style
	 *
	 * @param screenWidth   screen width
	 * @param requestedX    distance from left edge
	 */
	private void setAnimationStyle(int screenWidth, int requestedX) {
		// Only style 5 uses this value; the up arrow's measured width is used for both arrows.
		final int arrowPos = requestedX - this.mArrowUp.getMeasuredWidth() / 2;
		switch (this.mAnimStyle) {
			case 1:
				this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
				break;

			case 2:
				this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right); //弹框增长动画
				break;

			case 3:
				this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
				break;

			case 4:
				this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Reflect);
				break;

			case 5:
				// Quarters use integer division: screen 1080 gives 270 and 810, so centre 600 with
				// a 20 px arrow gives 590 and picks Center.
				if (arrowPos <= screenWidth / 4) {
					this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
				} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
					this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
				} else {
					this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
				}
				break;
		}
	}

	/**
	 * Position the arrow and set both arrows invisible.
	 *
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// Any id other than arrow_up selects the down arrow.
		final View showArrow = (whichArrow == R.id.arrow_up) ? this.mArrowUp : this.mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? this.mArrowDown : this.mArrowUp;

		final int arrowWidth = this.mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.INVISIBLE);

		final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// Centres the arrow on requestedX: offset 200 with a 24 px arrow gives a left margin of
		// 188; the layout params must be margin params or the cast above throws
		// ClassCastException.
		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Notifies the dismiss listener unless an action was taken.
	 */
	@Override
	public void onDismiss() {
		// mDidAction is true only after a non-sticky click, so this listener hears only dismissals
		// not caused by an action.
		if (!this.mDidAction && this.mDismissListener != null) {
			this.mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for window dismiss
	 */
	public interface OnDismissListener {
		void onDismiss();
	}

	/**
	 * Listener for item click
	 */
	public interface OnActionItemClickListener {
		/**
		 * pos is the item's add order index and actionId the value from its ActionItem.
		 */
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Decides tablet padding by physical diagonal; mContext must be an Activity, otherwise the
	 * cast throws ClassCastException.
	 */
	private boolean checkIsTablet() {
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		// calculate the actual screen size
		float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
		// Example: 1080 by 1920 px at 400 dpi on both axes gives 2.7 by 4.8 inches and a diagonal
		// near 5.51, so the result is false.
		float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

		// 6 inches or more counts as a tablet.
		return diagonalInches >= 6;
	}
}
