/*
 * Draws a six-axis radar chart as a custom View, with one value per axis in the order of the six
 * labels. The constructor copies the six values, or uses defaults when none are given. It rescales
 * each value from the UTILS.axisArr range of its axis into that axis's UTILS.axisArr6 range and
 * clamps the result to 0..1. onDraw derives every coordinate from the view size on each call. It
 * then paints, in order: the labels, the outer hexagon, a filled band between two axisArr6
 * fractions, the spokes, the value polygon, a dot per value and a ball bitmap at each outer
 * vertex. A single Paint is reused across these stages and reset between them.
 */
package com.brilalor.ginie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.brilalor.ginie.util.UTILS;

public class PolyGraphView extends View {

	private float[] values;
	private float[] basevalues;
	private String[] labels;
	private Paint paint;
	Context mContext;

	private Bitmap[] balls;

	public PolyGraphView(Context context, float[] _values, float[] _basevalues) {
		super(context);
		
		mContext=context;
		
		// One bitmap per axis, decoded once here rather than on every draw; index i is drawn at
		// outer vertex i.
		balls = new Bitmap[6];
		balls[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ball1);
		balls[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ball2);
		balls[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ball3);
		balls[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ball4);
		balls[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ball5);
		balls[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ball6);

		values = new float[6];
		// With no values the chart shows these six fixed demo numbers; a non-null array must hold
		// at least six entries.
		if(_values == null) {
			values[0] = (float) 0.4;
			values[1] = (float) 0.6;
			values[2] = (float) 0.75;
			values[3] = (float) 0.2;
			values[4] = (float) 0.2;
			values[5] = (float) 0.7;			
		}
		else {
			for (int w=0; w<6; w++)
				values[w] = _values[w];
		}

		labels = new String[6];
		labels[0] = getResources().getString(R.string.strAttrWater);
		labels[1] = getResources().getString(R.string.strAttrOil);
		labels[2] = getResources().getString(R.string.strAttrPore);
		labels[3] = getResources().getString(R.string.strAttrTemp);
		labels[4] = getResources().getString(R.string.strAttrTone);
		labels[5] = getResources().getString(R.string.strAttrWrinkles);

		basevalues = new float[6];
		basevalues[0] = (float) 0.5;
		basevalues[1] = (float) 0.5;
		basevalues[2] = (float) 0.5;
		basevalues[3] = (float) 0.5;
		basevalues[4] = (float) 0.5;
		basevalues[5] = (float) 0.5;

		basevalues = _basevalues;

		// Rescale each value from the axisArr range to the axisArr6 range, clamped to [0, 1]
		for (int w=0; w<6; w++) {
			// Column 0 of each row acts as the range start and column 3 as its end. For example,
			// with an axisArr row running 0..100 and an axisArr6 row running 20..80, 0.5 becomes
			// 50 and then (50-20)/60 = 0.5, while 0.1 becomes 10 and then -0.17, which the check
			// below clamps to 0.
			values[w] = ((values[w] * (UTILS.axisArr[w][3] - UTILS.axisArr[w][0]) + UTILS.axisArr[w][0])
					- UTILS.axisArr6[w][0]) / (UTILS.axisArr6[w][3] - UTILS.axisArr6[w][0]);

			if(values[w] < 0)
				values[w] = 0;
			else if(values[w] > 1)
				values[w] = 1;
		}


		paint = new Paint();
	}

	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// Before layout the size is 0, and the radius math below would go negative, so nothing is
		// drawn.
		if(getWidth() == 0 || getHeight() == 0)
			return;

		int margin = 2;
		float dangle = (float) (Math.PI / 3);

		// Text size and the label and ball offsets all scale from 10dp converted to pixels.
		int txt_radix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

		float height = getHeight() - (margin * 2) - (txt_radix / 2);
		float width = getWidth() - (margin * 2) - (txt_radix * 4);

		float radius;
		// The radius comes from the tighter dimension after space is reserved for labels, and is a
		// tenth of it because the hexagon reaches 5 radii from the center. At 400x300 px with 10
		// px text, height is 291 and width 356, so radius is (291-5-4)/10 = 28.2 and the outer
		// vertices sit 141 px out.
		if (height < width) {
			radius = (height - (txt_radix / 2) - (margin * 2)) / 10;
		}
		else {
			radius = (width - (txt_radix * 4) - (margin * 2)) / 10;
		}

		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;

		float[] rx = new float[6];
		float[] ry = new float[6];
		
		float[] mx = new float[6];
		float[] my = new float[6];

		float[] nox = new float[6];	// NormalOut X
		float[] noy = new float[6];	// NormalOut Y

		float[] nix = new float[6];	// NormalIn X
		float[] niy = new float[6];	// NormalIn Y

		paint.setTextSize(txt_radix);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(true);

		paint.setColor(0xFF5B5B5B);

		float BALL_RADIUS = (txt_radix*7.0f)/10.0f;
		
		for (int i = 0; i < 6; i++) {
			// Axis i sits at 60 degrees plus i*60. Because points are placed at center minus the
			// offset, the vertices run clockwise on screen: 0 upper-left, 1 upper-right, 2 right,
			// 3 lower-right, 4 lower-left, 5 left.
			float angle = (float) ((Math.PI / 3) * i + dangle);

			double rdWid = radius * Math.cos(angle) * 5;
			double rdHei = radius * Math.sin(angle) * 5;

			// rno and rni are axisArr6 columns 2 and 1 expressed as fractions of the axis range,
			// giving the outer and inner edges of the shaded band.
			float rno = (float) (UTILS.axisArr6[i][2] - UTILS.axisArr6[i][0]) /
					(UTILS.axisArr6[i][3] - UTILS.axisArr6[i][0]);
			float rni = (float) (UTILS.axisArr6[i][1] - UTILS.axisArr6[i][0]) /
					(UTILS.axisArr6[i][3] - UTILS.axisArr6[i][0]);

			rx[i] = (float) (centerX - rdWid);
			ry[i] = (float) (centerY - rdHei);

			mx[i] = (float) (centerX- (values[i] * rdWid));
			my[i] = (float) (centerY - (values[i] * rdHei));
			
			nox[i] = (float) (centerX - (rno * rdWid));
			noy[i] = (float) (centerY - (rno * rdHei));
			nix[i] = (float) (centerX - (rni * rdWid));
			niy[i] = (float) (centerY - (rni * rdHei));

			// Labels are anchored 5*margin pixels beyond the outer vertex, then nudged sideways
			// below so the text clears the hexagon.
			float x = (float) (centerX - ((margin + radius) * Math.cos(angle) * 5));
			float y = (float) (centerY - ((margin + radius) * Math.sin(angle) * 5));

			if (i == 0) { // 0 : 60'
				paint.setTextAlign(Paint.Align.CENTER);
				y += (txt_radix / 4);
				x -= (txt_radix * 2);
			}
			else if (i == 1) { // 1 : 120'
				paint.setTextAlign(Paint.Align.CENTER);
				y += (txt_radix / 4);
				x += (txt_radix * 2);
			}
			else if (i == 2) { // 2 : 180'
				// Vertex 2 is on the right edge, so left-aligned text grows away from the chart;
				// vertex 5 on the left uses right alignment for the same reason.
				paint.setTextAlign(Paint.Align.LEFT);
				y += (txt_radix / 2);
				x += (txt_radix / 2);
			}
			else if (i == 3) { // 3 : 240'
				paint.setTextAlign(Paint.Align.CENTER);
				y += (txt_radix * 3 / 4);
				x += (txt_radix * 2);
			}
			else if (i == 4) { // 4 : 300'
				paint.setTextAlign(Paint.Align.CENTER);
				y += (txt_radix * 3 / 4);
				x -= (txt_radix * 2);
			}
			else if (i == 5) { // 5 : 0'
				paint.setTextAlign(Paint.Align.RIGHT);
				y += (txt_radix / 2);
				x -= (txt_radix / 2);
			}

			canvas.drawText(labels[i], x, y, paint);
		}

		// Text size, alignment and color would otherwise carry over into the line and fill stages.
		paint.reset();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.5f);
		paint.setColor(0xFFF86890);

		int i;
		Path pathNO = new Path();
		Path pathNI = new Path();
		for (i = 0; i < 6; i++) {
			// The modulo wraps vertex 5 back to vertex 0, closing both the hexagon and the paths.
			int j = (i + 1) % 6;
			
			canvas.drawLine(rx[i], ry[i], rx[j], ry[j], paint);
			
			if (i == 0) {
				pathNO.moveTo(nox[i], noy[i]);
				pathNI.moveTo(nix[i], niy[i]);
			}
			pathNO.lineTo(nox[j], noy[j]);
			pathNI.lineTo(nix[j], niy[j]);
		}

		paint.reset();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFF86890);
		// The inner polygon is filled white over the pink outer one, so only the ring between the
		// two fractions stays pink.
		canvas.drawPath(pathNO, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawPath(pathNI, paint);
		
		paint.reset();

		paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
		paint.setColor(0xFF4A7EBB);
		
		Paint thickP = new Paint();
		thickP.setColor(0xFFF86890);
		thickP.setStyle(Paint.Style.STROKE);
		thickP.setStrokeWidth(1f);

	    // Spokes and the value polygon are drawn after the band fills, so they stay visible on top
	    // of them.
	    for (i = 0; i < 6; i++) {
	        int j = (i + 1) % 6;
			canvas.drawLine(centerX, centerY, rx[i], ry[i], thickP);
	        canvas.drawLine(mx[i], my[i], mx[j], my[j], paint); 
	    }
	    
		paint.reset();
		
		paint.setStyle(Paint.Style.FILL);
		int colors[] = new int[6];

		colors[0] = 0xFF3EC0E3;	// 하늘색
		colors[1] = 0xFF40D0C4;
		colors[2] = 0xFFF2772B; // 오렌지
		colors[3] = 0xFFDB0449;
		colors[4] = 0xFF6C3199;
		colors[5] = 0xFFF76B8D; // 핑크색

	    for (i = 0; i < 6; i++) {
			paint.setColor(colors[i]);
	    	// Dot radius is txt_radix/3 in integer division, so 10 px text gives a 3 px dot.
	    	canvas.drawCircle(mx[i], my[i], txt_radix / 3, paint);

			// The whole bitmap is scaled into a square 2*BALL_RADIUS wide that is centered on the
			// outer vertex; 10 px text gives a 14 px ball.
			Rect rect1 = new Rect(0, 0, balls[i].getWidth(), balls[i].getHeight());
			RectF rect2 = new RectF(rx[i] - BALL_RADIUS,
					ry[i] - BALL_RADIUS,
					rx[i] + BALL_RADIUS,
					ry[i] + BALL_RADIUS);
			canvas.drawBitmap(balls[i], rect1, rect2, paint);
	    }
	}
}
