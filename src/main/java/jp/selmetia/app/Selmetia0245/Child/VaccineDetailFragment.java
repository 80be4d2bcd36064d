/*
 * Shows one item taken from the "vaccine" argument, a serialized map. The title comes from the
 * data:menu entry matching the viewCode argument. The name label takes the item's "vaccine" or
 * "maternity" key, and the periods label joins the names of non-hidden periods one per line. Sizes
 * scale by the container width over 320, and the back button asks the activity to remove this
 * fragment. onAttach must run first, since onCreateView reads mainActivity.
 */
package jp.selmetia.app.Selmetia0245.Child;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;
import jp.selmetia.app.Selmetia0245.Util.PlistParser;

/**
 * Shows one vaccine (or maternity item) of the child lists: its name, its text and the names of
 * its periods.
 */
public class VaccineDetailFragment extends Fragment {

	private MainActivity mainActivity;
	private float factor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vaccine_detail, container, false);
		// Same scale as the other child screens; a 480 px container gives 1.5.
		factor = mainActivity.mainContainer.getWidth() / 320.0f;

		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
		TextView textLabel = (TextView)view.findViewById(R.id.text_label);
		textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
		TextView periodsLabel = (TextView)view.findViewById(R.id.periods_label);
		periodsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, periodsLabel.getTextSize() * factor);

		final Fragment that = this;
		Button backButton = (Button)view.findViewById(R.id.back_button);
		Bitmap source = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		// A rotated copy of the arrow; the SRC_IN fill then tints every opaque pixel and keeps the
		// arrow's alpha.
		Bitmap dest = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		Canvas canvas = new Canvas(dest);
		canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
		Drawable drawable = new BitmapDrawable(mainActivity.getResources(), dest);
		// Explicit bounds at a third of the bitmap size times factor, since setCompoundDrawables
		// draws with the bounds as set.
		drawable.setBounds(0, 0, (int)(dest.getWidth() * factor / 3.0f), (int)(dest.getHeight() * factor / 3.0f));
		backButton.setCompoundDrawables(drawable, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity takes the fragment off its stack; this class keeps no state to
				// clean up.
				mainActivity.removeModal(that);
			}
		});

		String viewCode = getArguments().getString("viewCode");
		// The item comes from the caller's arguments, so this screen reads no vaccine file.
		HashMap<String, Object> vaccine = (HashMap<String, Object>)getArguments().getSerializable("vaccine");
		try {
			// The last matching data:menu entry sets the title; a missing file leaves the layout's
			// title.
			ArrayList<Object> menuArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
			for (int i = 0; i < menuArray.size(); i++) {
				if (((HashMap<String, String>)menuArray.get(i)).get("code").equals(viewCode)) {
					titleLabel.setText(((HashMap<String, String>)menuArray.get(i)).get("name"));
				}
			}
		} catch (FileNotFoundException e) {
		}

		// A header of data:2/vaccine names itself "vaccine", one of data:2/maternity2 "maternity".
		nameLabel.setText((String)(vaccine.get("vaccine") != null ? vaccine.get("vaccine") : vaccine.get("maternity")));
		// A missing "text" key gives an empty label instead of null.
		textLabel.setText(vaccine.get("text") != null ? (String)vaccine.get("text") : "");
		StringBuffer buffer = new StringBuffer();
		ArrayList<Object> periods = (ArrayList<Object>)vaccine.get("periods");
		// When "periods" is null the loop never runs and the periods label stays empty.
		for (int i = 0; periods != null && i < periods.size(); i++) {
			HashMap<String, Object> period = (HashMap<String, Object>)periods.get(i);
			// Hidden periods are left out, as in the lists.
			if (period.get("hidden") != null && period.get("hidden").equals("1")) continue;
			// The newline goes only between entries, so two periods A and B give "・A\n・B" with no
			// trailing break.
			if (buffer.length() > 0) buffer.append("\n");
			buffer.append("・" + period.get("name"));
		}
		periodsLabel.setText(buffer.toString());
		return view;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides in from the right and pushes the previous screen left; closing reverses
		// it. Other transitions keep the default.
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
		// Cached for onCreateView, which needs the activity's container, files and file names.
		mainActivity = (MainActivity)activity;
	}
}
