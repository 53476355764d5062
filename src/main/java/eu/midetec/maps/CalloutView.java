package eu.midetec.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.midetec.android.R;

/**
 * A simple speech-bubble-like popup showing the title and subtitle of an
 * annotation, with a disclose button whose clicks are passed to a
 * {@link DiscloseClickListener}.
 */
public class CalloutView extends RelativeLayout implements View.OnClickListener {
	private TextView titleView, subtitleView;
	int pointerOffset;
	private LinearLayout titleLayout;
	private ImageButton discloseButton;
	private DiscloseClickListener discloseListener;
	private String title, subtitle;

	/**
	 * Create a new CalloutView.
	 */
	public CalloutView(Context context) {
		this(context, null);
	}

	public CalloutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CalloutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Get the currently set disclose click listener.
	 */
	public DiscloseClickListener getOnDiscloseClickListener() {
		return discloseListener;
	}

	/**
	 * Set a listener to be notified when the disclose button is clicked.
	 */
	public void setOnDiscloseClickListener(DiscloseClickListener listener) {
		this.discloseListener = listener;
	}

	/**
	 * Set the title for the callout.
	 */
	public void setTitle(String title) {
		// The title is kept in a field because onMeasure measures it to size the title layout.
		titleView.setVisibility(View.GONE);
		titleView.setText(this.title = title);
		titleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Set the subtitle for the callout.
	 */
	public void setSubtitle(String subtitle) {
		subtitleView.setVisibility(View.GONE);
		subtitleView.setText(this.subtitle = subtitle);
		// A null subtitle leaves the view GONE, and onMeasure then counts its width as 0.
		if (subtitle != null) {
			subtitleView.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View view) {
		if (view == discloseButton && discloseListener != null) {
			discloseListener.onCalloutClick();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleView = (TextView) findViewById(R.id.titleView);
		subtitleView = (TextView) findViewById(R.id.subtitleView);
		titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
		discloseButton = (ImageButton) findViewById(R.id.discloseButton);
		// The child views are only looked up here, so setTitle and setSubtitle must not be called
		// before inflation finishes.
		discloseButton.setOnClickListener(this);

		/* Cache the pixel offset of the popup bubble's pointer */
		if (!isInEditMode()) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager mgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			mgr.getDefaultDisplay().getMetrics(metrics);
			// The pointer offset is 10 dp in pixels, for example 20 at density 2. MapView overlaps
			// the bubble by this much so the pointer reaches the anchor.
			pointerOffset = (int) (metrics.density * 10.0f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!isInEditMode()) {
			/*
			 * Determine the required width and stretch the title text layout to
			 * fit
			 */
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager mgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			mgr.getDefaultDisplay().getMetrics(metrics);
			LinearLayout.LayoutParams params;
			int textWidth = (int) titleView.getPaint().measureText(title);
			int subtitleWidth = subtitle == null ? 0 : (int) subtitleView.getPaint().measureText(subtitle);
			int requiredWidth = Math.max(textWidth, subtitleWidth);

			/*
			 * Limit the padded text width to what fits on the screen and apply
			 * it to titleLayout
			 */
			float padding = metrics.density * 13;
			// 130 dp of the screen width is reserved. For example, 1080 px at density 3 leaves
			// 1080 - 390 = 690 px.
			int maxAvailable = (int) (metrics.widthPixels - (62 + 38 + 30) * metrics.density);
			// The 13 dp padding is added before the clamp, so the result never exceeds
			// maxAvailable.
			requiredWidth = (int) Math.min(maxAvailable, requiredWidth + padding);

			params = new LinearLayout.LayoutParams(requiredWidth, LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.gravity = Gravity.CENTER_VERTICAL;
			params.leftMargin = (int) (metrics.density * 10);
			titleLayout.setLayoutParams(params);
		}

		// The new width is set before measuring so that it applies in this same pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
