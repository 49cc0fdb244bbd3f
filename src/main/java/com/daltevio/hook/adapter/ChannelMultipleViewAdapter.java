/*
 * Feeds an Android list in which each row shows up to three video thumbnails, or two for the
 * history channel. setItems cuts the flat video list into groups, getView inflates or reuses one
 * three-slot layout per row, and VideoHolder fills the slots and hides those a short group leaves
 * empty. Row clicks are disabled. Instead, each thumbnail's listener reads its video back from the
 * slot's title tag and passes the shown bitmap and that video to the listener set through
 * setOnItemClickListener.
 */
package com.daltevio.hook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltevio.hook.Constants;
import com.daltevio.hook.R;
import com.daltevio.hook.vo.ChannelType;
import com.daltevio.hook.vo.VideoInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChannelMultipleViewAdapter extends BaseAdapter {

	public static final String TAG = ChannelMultipleViewAdapter.class.getSimpleName();

	// date format
	private static DateFormat timFormat = new SimpleDateFormat("HH:mm");

	private Context context;

	private LayoutInflater layoutInflater;

	private final ImageLoader imageLoader;

	private final DisplayImageOptions options;

	private final ChannelType channelType;

	/**
	 * One entry per row, in list order, and each array holds between one and three videos.
	 */
	private final List<VideoInfoVO[]> objects = new ArrayList<VideoInfoVO[]>();

	private OnItemClickListener onItemClickListener;

	public interface OnItemClickListener {

		void onItemClick(Bitmap bitmap, VideoInfoVO videoInfo);
	}

	/**
	 * The loader and options are shared by every thumbnail, and channelType fixes the row width
	 * used by setItems.
	 */
	public ChannelMultipleViewAdapter(Context context, ImageLoader imageLoader, DisplayImageOptions options,
			ChannelType channelType) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.options = options;
		this.channelType = channelType;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false disables clicks and selection on every row, so only the thumbnail
		// listeners react to taps.
		return false;
	}

	/**
	 * Rebuilds every row from the given list rather than appending, so the previous rows are
	 * discarded.
	 */
	public void setItems(List<VideoInfoVO> channelVideos) {
		objects.clear();
		objects.addAll(generateGridList(channelVideos, Constants.mostPopularComparator));

		notifyDataSetChanged();
	}

	/**
	 * Removes all items in the adapter
	 */
	public void clear() {
		objects.clear();
		notifyDataSetChanged();
	}

	/**
	 * Convert sorted List<VideoInfo> to List<VideoInfo[]>
	 * 
	 * @param channelVideos
	 *            {@link List}
	 * @param comparator
	 *            {@link Comparator<VideoInfoVO>}
	 * @return List<VideoInfo[]>
	 */
	private List<VideoInfoVO[]> generateGridList(List<VideoInfoVO> channelVideos, Comparator<VideoInfoVO> comparator) {
		List<VideoInfoVO[]> resList = new ArrayList<VideoInfoVO[]>();

		// Row width is three videos, or two for the history channel.
		int count = 3;
		if (channelType.equals(ChannelType.history)) {
			count = 2;
		}

		// Full groups take count items and the last group takes what remains. With count 3 and
		// seven videos, i = 0 gives items 0 to 2, i = 3 gives 3 to 5, and i = 6 takes the else
		// branch and yields a one-element array. An empty list yields no rows.
		for (int i = 0; i < channelVideos.size(); i += count) {
			VideoInfoVO[] vids = null;
			if (channelVideos.size() > i + count) {
				vids = new VideoInfoVO[count];
				channelVideos.subList(i, i + count).toArray(vids);
			} else {
				vids = new VideoInfoVO[channelVideos.size() - i];
				channelVideos.subList(i, channelVideos.size()).toArray(vids);
			}
			if (vids.length > 0) {
				resList.add(vids);
			}
		}

		return resList;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public VideoInfoVO[] getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoInfoVO[] item = getItem(position);

		VideoHolder videoHolder;
		// Every row uses the same layout. A recycled view keeps its VideoHolder in its tag, so the
		// view lookups and click listeners are set up once per inflated view.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.video_block_item_three, parent, false);
			videoHolder = new VideoHolder(convertView);
			convertView.setTag(videoHolder);

		} else {
			videoHolder = (VideoHolder) convertView.getTag();
		}

		// fill resets slot visibility on each call, because a recycled view may still show the
		// slots of an earlier row.
		videoHolder.fill(item);

		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public class VideoHolder {

		private View oneView;

		private View fourView;

		private View smallItemsView;

		private ImageView[] thumbImageView = new ImageView[3];

		private TextView[] titleTextView = new TextView[3];

		private TextView[] timeTextView = new TextView[3];

		private TextView[] videoUpdatedTextView = new TextView[3];

		/**
		 * Slot containers toggled by fill, where index i matches thumbImageView[i] and the text
		 * arrays at i.
		 */
		private View[] itemView = new View[3];

		VideoHolder(View base) {

			oneView = base.findViewById(R.id.one_layout);
			fourView = base.findViewById(R.id.four_layout);
			smallItemsView = base.findViewById(R.id.item_small);
			itemView[0] = base.findViewById(R.id.item_one);
			itemView[1] = base.findViewById(R.id.item_two);
			itemView[2] = base.findViewById(R.id.item_three);

			// All three slots are found inside fourView. Each thumbnail listener is bound to the
			// title view of its slot, whose tag fill sets to the current video.
			thumbImageView[0] = (ImageView) fourView.findViewById(R.id.video_thumb1);
			titleTextView[0] = (TextView) fourView.findViewById(R.id.video_full_title1);
			timeTextView[0] = (TextView) fourView.findViewById(R.id.video_full_time1);
			videoUpdatedTextView[0] = (TextView) fourView.findViewById(R.id.video_updated1);
			thumbImageView[0].setOnClickListener(new OnVideoThumbClickListener(titleTextView[0]));

			thumbImageView[1] = (ImageView) fourView.findViewById(R.id.video_thumb2);
			titleTextView[1] = (TextView) fourView.findViewById(R.id.video_full_title2);
			timeTextView[1] = (TextView) fourView.findViewById(R.id.video_full_time2);
			videoUpdatedTextView[1] = (TextView) fourView.findViewById(R.id.video_updated2);
			thumbImageView[1].setOnClickListener(new OnVideoThumbClickListener(titleTextView[1]));

			thumbImageView[2] = (ImageView) fourView.findViewById(R.id.video_thumb3);
			titleTextView[2] = (TextView) fourView.findViewById(R.id.video_full_title3);
			timeTextView[2] = (TextView) fourView.findViewById(R.id.video_full_time3);
			videoUpdatedTextView[2] = (TextView) fourView.findViewById(R.id.video_updated3);
			thumbImageView[2].setOnClickListener(new OnVideoThumbClickListener(titleTextView[2]));
		}

		public void fill(VideoInfoVO[] videoInfo) {
			// oneView is shown only for three-video rows, so history rows and short final rows
			// hide it.
			if (videoInfo.length <= 2) {
				oneView.setVisibility(View.GONE);
			} else {
				oneView.setVisibility(View.VISIBLE);
			}

			for (int i = 0; i < videoInfo.length; i++) {
				// Made visible again because a recycled view may have hidden this slot.
				itemView[i].setVisibility(View.VISIBLE);
				VideoInfoVO current = videoInfo[i];

				// Duration is taken as milliseconds. For 125600, 125.6 s gives min 2 and sec
				// round(5.6) = 6, which shows as 02:06. For 119700, min is 1 and sec rounds to 60,
				// which the check below turns into 02:00.
				int min = (int) (((float) current.getDuration() / 1000) / 60);
				int sec = Math.round(((float) current.getDuration() / 1000) % 60);
				// rounding up may reach a full minute
				if (sec == 60) {
					min++;
					sec = 0;
				}

				timeTextView[i].setText(String.format("%02d:%02d", min, sec));

				videoUpdatedTextView[i].setText(current.getUpdatedText());

				setTitle(current, titleTextView[i]);
				// The image loader displays the thumbnail in this slot's view with the shared
				// options.
				imageLoader.displayImage(current.getThumbnail(), thumbImageView[i], options);
			}

			// Slots past the row's length become INVISIBLE rather than GONE, so they keep their
			// space in the layout.
			if (titleTextView.length - videoInfo.length > 0) {
				for (int i = videoInfo.length; i < thumbImageView.length; i++) {
					itemView[i].setVisibility(View.INVISIBLE);
				}
			}
		}

		private void setTitle(VideoInfoVO video, TextView textView) {
			// A null video leaves the view's earlier tag and text unchanged.
			if (video != null) {
				textView.setTag(video);
				textView.setText(video.getTitle());
			}
		}

	}

	class OnVideoThumbClickListener implements View.OnClickListener {

		/**
		 * Title view of the same slot, whose tag holds the video currently shown there.
		 */
		private final View view;

		OnVideoThumbClickListener(View view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			// Only a BitmapDrawable is passed on, so a tap does nothing while the thumbnail shows
			// any other drawable. onItemClickListener is called without a null check, so it has to
			// be set before such a tap.
			if (iv.getDrawable() instanceof BitmapDrawable) {
				Bitmap cachedBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
				onItemClickListener.onItemClick(cachedBitmap, (VideoInfoVO) view.getTag());
			}
		}
	}

}
