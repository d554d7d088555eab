/*
 * Draws one property's values either as a vertical axis with eleven labels or as a line chart over
 * a shaded normal band, with an optional baseline. The constructor takes the scale from row type
 * of UTILS.axisArr and precomputes sizes in dp units. onDraw maps each value to a height, clamps
 * it to the scale and records its screen y in valY. onTouch reads valY and the step width to find
 * which point or date label was tapped and reports its index to a Callback.
 */
package com.brilalor.ginie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brilalor.ginie.util.UTILS;

public class GraphView extends View implements View.OnTouchListener {

	/**
	 * The default callback does nothing; callers override callOnClick to react to a tapped point
	 * index.
	 */
	static public class Callback {
		public void callOnClick(int i) {
			// default does nothing.
		}
	}

	Callback mCallback;

    public static boolean BAR = true;
    public static boolean LINE = false;

    /**
     * vmin and vmax are the scale ends; vmid_min and vmid_max bound the shaded normal band.
     */
    private float       vmin;
    private float       vmax;
    private float		vmid_min;
    private float		vmid_max;
    private Paint       paint;
    private float[]     values = new float[0];
    private String[]    verlabels;
    private String      title;
    private String[]    horlabels;
    private float       normal;
    private float       baseline;
    /**
     * Screen y of each point, filled by onDraw and read by onTouch; all zeros until the first
     * draw.
     */
    private float[]     valY;
    /**
     * graphwidth and graphheight are reset in each onDraw from the view size minus margins.
     */
    float graphwidth;
    float graphheight;
    float left_margin;
    float border;
    float step_date;
    /**
     * All sizes are multiples of rule_px, one dp in pixels.
     */
    float text_size;
    float rule_px;
    private float leftlable_size;


    boolean isAxis = false;

    public GraphView( Context context, float[] values, String title,
                          String[] horlabels, float _baseline, float _normal, int type, Callback _callback, boolean _isAxis) {
		super(context);

		setClickable(true);
		setOnTouchListener(this);

		normal              = _normal;
		baseline            = _baseline;

		mCallback = _callback;

		// A null values array becomes empty, so nothing is plotted; otherwise the array is kept by
		// reference.
		if (values == null)
			valY = new float[0];
		else {
			this.values = values;
			valY = new float[values.length];
		}
		if (title != null)
			this.title = title;
		
		// Columns 0 and 3 of the type row are the scale ends, and columns 1 and 2 are the normal
		// band.
		vmin = UTILS.axisArr[type][0];
		vmax = UTILS.axisArr[type][3];
		
		// The span is truncated to a whole number before it is split into ten steps: a span of
		// 25.5 gives steps of 2.5, so the top label sits 25.0 above vmin.
		float _stp = (int)(vmax - vmin) / 10.0F;
		
		vmid_min = UTILS.axisArr[type][1];
        vmid_max = UTILS.axisArr[type][2];

		verlabels = new String[11];
		for( int i=0; i < 11; i++ ) {
			// Eleven labels from vmin upward, one decimal each, with the type's unit appended.
			verlabels[i] = String.format("%.1f", (vmin + _stp * i) ) + UTILS.unitArr[type];
		}

		isAxis = _isAxis;

		if (horlabels == null)
			this.horlabels = new String[0];
		else
            this.horlabels = horlabels;
		paint = new Paint();
		
		leftlable_size = 4;
		// With rule_px as one dp, text is 8 dp, the left label area 32 dp, the border 20 dp and
		// each point step 30 dp.
		rule_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());		
		text_size   = rule_px * 8;
		left_margin = leftlable_size*text_size;
		
		border = rule_px * 20;
		step_date = rule_px * 30;
	}

    /**
     * Width needed to fit every label: five labels give 32 + 20 + 5 * 30 = 202 dp. left_margin is
     * 0 here once a line-mode draw has run.
     */
    public float calcWidth() {
    	return left_margin + border + step_date * horlabels.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {

    	float w = rule_px * 20;
    	float gap = rule_px * 10;
    	float double_border = border * 2;

        float h = getHeight();
        float w2 = getWidth();
        float diff = vmax - vmin;

        // The plot area leaves a border above and below.
        graphheight = h - (2 * border);
        graphwidth = w2 - left_margin - border;

        paint.setTextSize(text_size);
        paint.setTextAlign(Paint.Align.LEFT);

        int vers = verlabels.length - 1;

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // Axis mode draws only the vertical line and its labels, top label first at y = border.
        if(isAxis) {
        	canvas.drawLine(left_margin, border, left_margin, graphheight + border, paint);
        	for (int i = 0; i < verlabels.length; i++) {
                float y = graphheight / vers * i + border;
                canvas.drawText(verlabels[vers - i], left_margin / 2, y, paint);
            }
        }
        else {
            // Line mode drops the left label area; because this writes the field, later onTouch
            // and calcWidth calls also use 0.
            left_margin = 0;
            graphwidth = w2 - left_margin - border;
            paint.setTextAlign(Paint.Align.CENTER);

            canvas.drawLine(left_margin, border + graphheight, left_margin + graphwidth, border + graphheight, paint);

            paint.setStrokeWidth(4 * rule_px);

            // Value-to-height mapping used throughout: height = graphheight * (v - vmin) / (vmax -
            // vmin). With a scale of 0 to 100, v = 25 and graphheight 200, the height is 50 and y
            // = border + 150.
            float val = baseline - vmin;
            float rat = val / diff;
            float bh = graphheight * rat;

            paint.setColor(0x88F8C878);
            paint.setStyle(Paint.Style.FILL);

            float hmid_min = graphheight * ((vmid_min - vmin) / diff);
            float hmid_max = graphheight * ((vmid_max - vmin) / diff);

            // band of the normal range
            canvas.drawRect(left_margin, border - hmid_max + graphheight, left_margin + graphwidth, border - hmid_min + graphheight, paint);

            // A baseline of 0 means none, so its line is skipped.
            if (baseline != 0) {
                paint.setColor(0xFF96D0FD);
                canvas.drawLine(left_margin, border - bh + graphheight, left_margin + graphwidth, border - bh + graphheight, paint);
            }

            rat = (normal - vmin) / diff;
            float nh = graphheight * rat;

            float colwidth = step_date;

            float lasth = 0;

            paint.setTextAlign(Paint.Align.CENTER);
            // Values are clamped to the scale in place, which also changes the caller's array.
            for (int i = 0; i < values.length; i++) {
                if (values[i] > vmax)
                    values[i] = vmax;
                if (values[i] < vmin)
                    values[i] = vmin;

                rat = (values[i] - vmin) / diff;
                bh = graphheight * rat;

                paint.setColor(0xFFFF7A9E);

                // Point i sits at x = left_margin + (i + 1) * step. The first segment starts at
                // the bottom-left corner, and each later one starts from the previous point.
                if ( i == 0) {
                    valY[i] = border + graphheight - bh;
                    canvas.drawLine(left_margin, border + graphheight, left_margin + ((i+1) * colwidth), border + graphheight - bh, paint);
                } else {
                    valY[i] = (border - bh + graphheight);
                    canvas.drawLine(left_margin + (i * colwidth), (border - lasth + graphheight), left_margin + ((i+1) * colwidth), border - bh + graphheight, paint);
                }
                paint.setColor(Color.rgb(223, 90, 126));

                canvas.drawCircle(left_margin + (((i + 1) * colwidth)), border - bh + graphheight, 8 * rule_px, paint);
                
                paint.setColor(Color.BLACK);
                
                // label is "date time", drawn on two lines
                String[] _h_ = horlabels[i].split(" ");
                // Each horizontal label must contain a space and there must be a label for every
                // value, or this indexing throws.
                canvas.drawText(_h_[0], left_margin + (((i + 1) * colwidth)), border + graphheight + text_size, paint);
                canvas.drawText(_h_[1], left_margin + (((i + 1) * colwidth)), border + graphheight + text_size * 2, paint);

                // Kept so the next segment starts from this point's height.
                lasth = bh;
            }

        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

    	// Only a finger lift is checked.
    	switch (event.getAction() & MotionEvent.ACTION_MASK ) {
        case MotionEvent. ACTION_UP :
            float x = event.getX();
            float y = event.getY();

            for(int i = 0; i < values.length; i++) {

            	float step = step_date * (i+1) + left_margin;
            	// A tap hits point i when x is within half a step of its column and y is either in
            	// the label area below the plot or within 12 dp of the point.
            	if ( x >= (step - (step_date/2))) {
            		if ( x <= (step + (step_date/2))) {
                		if ( y >= (border + graphheight) || Math.abs(y - valY[i]) < 12*rule_px ) {
                			if ( mCallback != null ) {
                				// Only the first matching index is reported.
                				mCallback.callOnClick( i );
                			}
                			break;
                    	}
                	}
            	}
            }
            break;
    	}

        // Returning false leaves the event to the view's normal handling.
        return false;
    }



}
