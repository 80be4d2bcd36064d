/*
 * Reads one child's health records and hands them to GraphView. onCreateView scales the toolbar
 * and builds a back button from the right arrow turned 180 degrees. It takes the title from
 * data:menu by the viewCode argument, then keeps only records with a date and sorts them oldest
 * first. GraphView.onDraw draws the axes, legends and end dates, then calls drawLine once per
 * measure. The childID and viewCode arguments must be set before the view is created.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * Draws one child's dated health records (the "health" list in childConfig.plist): weight and
 * height against date as two lines, each scaled to its own range.
 */
public class ChildHealthGraphFragment extends Fragment {

	private MainActivity mainActivity;
	private float factor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_child_health_graph, container, false);
		factor = (float)mainActivity.mainContainer.getWidth() / 320;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		Button backButton = (Button) view.findViewById(R.id.back_button);
		Bitmap bitArrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// A rotated copy of the arrow; the SRC_IN fill that follows repaints every opaque pixel in
		// one colour and keeps its alpha.
		bitArrow = Bitmap.createBitmap(bitArrow, 0, 0, bitArrow.getWidth(), bitArrow.getHeight(), matrix, true);
		new Canvas(bitArrow).drawColor(-15620473, PorterDuff.Mode.SRC_IN);
		BitmapDrawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), bitArrow);
		// setCompoundDrawables uses these bounds as given, so they are set here to a third of the
		// bitmap size times factor.
		arrowDrawable.setBounds(0, 0, (int)(bitArrow.getWidth() * factor / 3), (int)(bitArrow.getHeight() * factor / 3));
		backButton.setCompoundDrawables(arrowDrawable, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		final Fragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.removeModal(that);
			}
		});

		String viewCode = getArguments().getString("viewCode");
		ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();
		try {
			ArrayList<HashMap<String, Object>> menuList = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
			for (HashMap<String, Object> menu : menuList) {
				if (menu.get("code").equals(viewCode)) titleLabel.setText((String) menu.get("name"));
			}
			ArrayList<Object> childArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
			// childID is an index into the childConfig.plist array, as ChildConfigFragment passes
			// a row position.
			HashMap<String, Object> child = (HashMap<String, Object>) childArray.get(getArguments().getInt("childID"));
			if (child.get("health") != null) {
				for (Object record : (ArrayList<Object>) child.get("health")) {
					// Records without a date are dropped, because both the sort and the x position
					// need one.
					if (((HashMap<String, Object>) record).get("date") != null) records.add((HashMap<String, Object>) record);
				}
			}
		} catch (FileNotFoundException e) {
		}
		// Sorting puts the oldest record at index 0 and the newest last; onDraw and drawLine take
		// the date axis's ends from those two places.
		Collections.sort(records, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> l, HashMap<String, Object> r) {
				return ((Date) l.get("date")).compareTo((Date) r.get("date"));
			}
		});
		((FrameLayout) view.findViewById(R.id.graph_view)).addView(new GraphView(mainActivity, records));

		// When "pushed" is true the fragment skips this call; otherwise it reports the change
		// itself.
		if (!getArguments().getBoolean("pushed", false)) mainActivity.onFragmentChanged();
		return view;
	}

	/** Weight (red) and height (tint) polylines over the records' dates, oldest on the left. */
	class GraphView extends View {
		private ArrayList<HashMap<String, Object>> records;
		/**
		 * One Paint serves onDraw and both drawLine calls, so style, colour and alignment changes
		 * carry over between them. Each change is reset before the next drawing step needs the
		 * default.
		 */
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		GraphView(Context context, ArrayList<HashMap<String, Object>> records) {
			super(context);
			this.records = records;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// All drawing sits inside a 30-unit margin; for example, factor 2.0 leaves 60 px on
			// every side.
			float margin = 30 * factor;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * factor);
			paint.setColor(Color.GRAY);
			// The horizontal axis runs along the bottom margin and the vertical axis along the
			// left margin.
			canvas.drawLine(margin, getHeight() - margin, getWidth() - margin, getHeight() - margin, paint);
			canvas.drawLine(margin, margin, margin, getHeight() - margin, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(12 * factor);
			paint.setColor(getResources().getColor(R.color.red));
			// The legends sit at half the margin height above the plot: weight on the left, height
			// from the middle.
			canvas.drawText("体重(kg)", margin, margin / 2, paint);
			paint.setColor(getResources().getColor(R.color.tint));
			canvas.drawText("身長(cm)", getWidth() / 2, margin / 2, paint);
			if (!records.isEmpty()) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
				paint.setColor(Color.GRAY);
				// The first date is left-aligned under the left end of the axis and the last one
				// right-aligned under the right end; alignment returns to LEFT afterwards.
				canvas.drawText(simpleDateFormat.format((Date) records.get(0).get("date")), margin, getHeight() - margin / 3, paint);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(simpleDateFormat.format((Date) records.get(records.size() - 1).get("date")), getWidth() - margin, getHeight() - margin / 3, paint);
				paint.setTextAlign(Paint.Align.LEFT);
			}
			// Label offsets are added to each point's y: -4 lifts weight labels above their
			// points, while +14 drops height labels below theirs, since y grows downward.
			drawLine(canvas, "weight", getResources().getColor(R.color.red), margin, -4 * factor);
			drawLine(canvas, "height", getResources().getColor(R.color.tint), margin, 14 * factor);
		}

		private void drawLine(Canvas canvas, String key, int color, float margin, float labelOffset) {
			ArrayList<double[]> values = new ArrayList<double[]>();
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (HashMap<String, Object> record : records) {
				try {
					// Values are stored as strings; a missing or non-numeric value throws and that
					// record is left out of this line only.
					double value = Double.parseDouble((String) record.get(key));
					values.add(new double[] { ((Date) record.get("date")).getTime(), value });
					min = Math.min(min, value);
					max = Math.max(max, value);
				} catch (Exception e) {
				}
			}
			// With no usable value for this key, nothing of this line is drawn.
			if (values.isEmpty()) return;
			paint.setColor(color);
			// Start and span come from all records, not just those holding this key, so both lines
			// share one time axis.
			double start = ((Date) records.get(0).get("date")).getTime();
			// The span is at least 1 ms, so when all records share one date the division stays
			// finite and every point lands at x = margin.
			double span = Math.max(1, ((Date) records.get(records.size() - 1).get("date")).getTime() - start);
			float w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
			Path path = new Path();
			for (int i = 0; i < values.size(); i++) {
				float x = (float) (margin + w * (values.get(i)[0] - start) / span);
				// Each line is scaled to its own range: with min 3, max 9 and value 6, y sits h/2
				// above the bottom axis. When all values are equal, the points are drawn at
				// mid-height.
				float y = (float) (getHeight() - margin - (max == min ? h / 2 : h * (values.get(i)[1] - min) / (max - min)));
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
				// The label drops a trailing ".0", so 7.0 shows as "7" while 7.5 stays.
				canvas.drawText(String.valueOf(values.get(i)[1]).replaceAll("\\.0$", ""), x, y + labelOffset, paint);
			}
			// The path is stroked, then the style goes back to FILL for the text that follows.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides this screen in from the right and the previous one out to the left;
		// closing reverses both. Other transitions keep the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_left : R.anim.slide_out_right);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cached for onCreateView, which reads the container width and files through it.
		mainActivity = (MainActivity) activity;
	}
}
