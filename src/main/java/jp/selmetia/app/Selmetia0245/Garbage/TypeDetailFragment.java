/*
 * Builds a detail screen for one entry passed as the serializable "typeItem" map: the icon from
 * content key "image:1/type" plus its typeID, its name and its text. onAttach must run before
 * onCreateView, because every size is scaled from mainActivity.mainContainer's width. The back
 * button removes this fragment through mainActivity.removeModal. The locked flag is set by setLock
 * and cleared 500 ms later on the main thread, so a fast double tap removes the modal only once.
 * onCreateAnimation picks the slides by whether the fragment is opening or closing.
 */
package jp.selmetia.app.Selmetia0245.Garbage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.selmetia.app.Selmetia0245.MainActivity;
import jp.selmetia.app.Selmetia0245.R;

/**
 * One garbage type ("typeItem", an entry of data:1/type): its icon, name and text.
 */
public class TypeDetailFragment extends Fragment {

	/**
	 * Set in onAttach; onCreateView and the click listener both read it, so it is non-null by the
	 * time the view is built.
	 */
	private MainActivity mainActivity;
	/**
	 * True for 500 ms after an accepted back tap; only setLock sets it.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_type_detail, container, false);

		// Captured for the anonymous listener, where this would mean the listener itself.
		final TypeDetailFragment that = this;
		// Layout sizes are design values for a 320-wide screen.
		float factor = (float)mainActivity.mainContainer.getWidth() / 320;

		// Example: with a 640-px container, factor is 2.0, so a 44-px toolbar height becomes 88 px
		// while the width stays as the layout gave it.
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		// getTextSize returns pixels, so setting the result in COMPLEX_UNIT_PX scales the text
		// without a second density conversion.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		Button backButton = (Button)view.findViewById(R.id.back_button);
		Bitmap original = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix mat = new Matrix();
		// Rotating 180 degrees turns the right arrow into a back arrow.
		mat.postRotate(180);
		Bitmap bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mat, true);
		Canvas canvas = new Canvas(bitmap);
		// SRC_IN keeps the arrow's alpha and replaces its colour, so only the opaque pixels are
		// tinted.
		canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
		Drawable icon = new BitmapDrawable(mainActivity.getResources(), bitmap);
		// The icon is a third of the bitmap size times factor: a 60x60 bitmap at factor 2.0 gets
		// 40x40 bounds. setCompoundDrawables uses these bounds as given, so they must be set
		// first.
		icon.setBounds(0, 0, (int)((float)(bitmap.getWidth()) * factor / 3), (int)((float)(bitmap.getHeight()) * factor / 3));
		backButton.setCompoundDrawables(icon, null, null, null);
		// The height fills the toolbar; only the width is scaled.
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// A second tap inside the lock window is ignored, so removeModal runs once per
				// close.
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		// Unchecked cast: the caller must put a HashMap<String,String> under "typeItem". Without
		// arguments, getArguments() is null and this line throws.
		HashMap<String, String> typeItem = (HashMap<String, String>)getArguments().getSerializable("typeItem");

		LinearLayout contentView = (LinearLayout)view.findViewById(R.id.content_view);
		contentView.setPadding((int)(contentView.getPaddingLeft() * factor), (int)(contentView.getPaddingTop() * factor), (int)(contentView.getPaddingRight() * factor), (int)(contentView.getPaddingBottom() * factor));

		ImageView iconView = (ImageView)view.findViewById(R.id.icon_view);
		iconView.setLayoutParams(new LinearLayout.LayoutParams((int)(iconView.getLayoutParams().width * factor), (int)(iconView.getLayoutParams().height * factor)));
		// decodeFile gives null when no file is mapped for this typeID's key.
		iconView.setImageBitmap(mainActivity.decodeFile("image:1/type" + typeItem.get("typeID")));

		TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
		nameLabel.setPadding((int)(nameLabel.getPaddingLeft() * factor), 0, 0, 0);
		nameLabel.setText(typeItem.get("name"));

		TextView textLabel = (TextView)view.findViewById(R.id.text_label);
		textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
		textLabel.setPadding(0, (int)(textLabel.getPaddingTop() * factor), 0, 0);
		textLabel.setText(typeItem.get("text"));

		return view;
	}

	/**
	 * Blocks repeated taps for 500 ms.
	 */
	private void setLock(){
		locked = true;
		// The Handler binds to the calling thread's looper, which is the main thread for a click,
		// so the reset runs on the UI thread.
		new	Handler().postDelayed(new Runnable(){
			public void run(){
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides the new screen in from the right and the old one out to the left, and
		// closing reverses both. Other transits, such as TRANSIT_NONE from addModal2, fall through
		// to the default.
		if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
			if(enter){
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			}else{
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		}else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
			if(enter){
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			}else{
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			}
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if any other activity hosts this fragment.
		mainActivity = (MainActivity) activity;
	}
}
