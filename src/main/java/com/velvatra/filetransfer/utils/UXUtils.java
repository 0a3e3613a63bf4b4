/*
 * Static helpers shared by the file-transfer screens: confirmation, input, delete and details
 * dialogs, toasts, checkbox and icon tinting, slide and flip animations, and status-bar colour
 * handling. Each dialog helper inflates or builds its content, wires buttons that dismiss the
 * dialog, and reports the user's choice through a small listener interface. The two details
 * dialogs fill a shared container through addText, which skips missing values. The colour helpers
 * are layered: setTint resolves its grey through getColor, and getColorDarker delegates to
 * manipulateColor.
 */
package com.velvatra.filetransfer.utils;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FileItem;

import java.io.File;
import java.util.ArrayList;

public class UXUtils {

	/**
	 * Log tag passed to Flog.d in the details dialogs.
	 */
	private final static String TAG = UXUtils.class.getSimpleName();

	/**
	 * GONE rather than INVISIBLE, so a null or empty label takes up no layout space at all.
	 */
	public static void displayTextView(TextView textView, String text){
		if(text == null || text.equals("")){
			textView.setVisibility(View.GONE);
		}else{
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Only the install button passes the file on, to FileUtils.openunknown with both flags false;
	 * cancel just closes the dialog.
	 */
	public static void showPackageDialog(AppCompatActivity context, final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.packageinstaller));
		builder.setMessage(context.getString(R.string.pitext));
		builder.setPositiveButton(context.getString(R.string.install), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				FileUtils.openunknown(file, context, false, false);
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * One-button message dialog whose only action closes it.
	 */
	public static void showSimpleDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.agree), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public static void toastOperatorSuccess(Context context, boolean isSuccess) {
		String result = isSuccess ? context.getString(R.string.operation_successfully) : context.getString(R.string.operation_unsuccessfully);
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Context.getColor exists only from API 23; older releases fall back to the Resources lookup,
	 * and the runtime check is what keeps the suppressed NewApi call safe to reach.
	 */
	@SuppressLint("NewApi")
	public static @ColorInt
	int getColor(Context context, @ColorRes int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(id);
		} else {
			return context.getResources().getColor(id);
		}
	}

	@SuppressLint("RestrictedApi")
	public static void setTint(Context context, @NonNull CheckBox checkBox, @ColorInt int tintColor) {
		// A negated attribute means "state absent". ColorStateList takes the first entry that
		// matches, so an unchecked box draws grey and a checked box draws tintColor.
		int states[][] = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
		int colors[] = {UXUtils.getColor(context, R.color.grey), tintColor};
		ColorStateList colorStateList = new ColorStateList(states, colors);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			checkBox.setButtonTintList(colorStateList);
		} else {
			// Before Lollipop there is no button tint list, so the check drawable is wrapped with
			// DrawableCompat, which lets it accept a tint list, and is then set back on the box.
			Drawable drawable = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.abc_btn_check_material);
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTintList(drawable, colorStateList);
			checkBox.setButtonDrawable(drawable);
		}
	}

	/**
	 * Receives the entered text, which is never empty when it arrives from showInputDialog.
	 */
	public interface OnButtonClickInputDialogListener{
		void onButtonOK(String newName);
	}

	public static void showInputDialog(final Context context, final OnButtonClickInputDialogListener listener, final String title, String inputHintText, int selectionEnd) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		final View view = layoutInflater.inflate(R.layout.layout_dialog_input, null);
		if(view == null){
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(view);

		TextView textViewTitle = view.findViewById(R.id.textView1);
		textViewTitle.setText(title);

		final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);
		userInput.setText(inputHintText);
		// selectionEnd must lie between 0 and the length of inputHintText, or setSelection throws.
		// For example, "photo.jpg" with selectionEnd 5 preselects "photo", so typing replaces only
		// the base name.
		userInput.setSelection(0, selectionEnd);
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.agree), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String nameNew = userInput.getText().toString();
						// The positive button starts enabled at show time, so this check catches
						// an initially empty field that the text watcher has not yet seen change.
						if (nameNew.length() <= 0) {
							Toast.makeText(context, context.getString(R.string.could_not_empty), Toast.LENGTH_SHORT).show();
						} else {
							// The keyboard is hidden before the dialog is cancelled so that it
							// does not stay open over the screen underneath.
							KeyboardUtil.hideKeyboard(context, userInput);
							dialog.cancel();
							if(listener != null){
								listener.onButtonOK(nameNew);
							}
						}
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						KeyboardUtil.hideKeyboard(context, userInput);
						dialog.cancel();
					}
				});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		if(alertDialog.getWindow() != null) {
			// SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as the dialog appears. getWindow
			// is null-checked because it can return null.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		alertDialog.show();
		// AlertDialog creates its buttons only in show(), so getButton returns null before this
		// point, both here and inside the watcher.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

		// The watcher is attached after setText, so the initial text does not fire it. From then
		// on the positive button stays disabled while the field is empty.
		userInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
	}

	/**
	 * toRecycleBin is true only for a non-permanent delete with the checkbox ticked.
	 */
	public interface OnButtonClickDeleteDialogListener {
		void onButtonOK(boolean toRecycleBin);
	}

	/**
	 * With isPermanent the dialog offers only a plain delete; otherwise the checkbox switches
	 * between moving to the recycle bin and deleting.
	 */
	public static void showDeleteDialog(final Context context, final String nameDelete, boolean isPermanent, final OnButtonClickDeleteDialogListener listener) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		final View view = layoutInflater.inflate(R.layout.layout_dialog_delete, null);
		if(view == null){
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(view);

		final CheckBox cbMode = view.findViewById(R.id.cb_mode);
		final TextView tvHint = view.findViewById(R.id.tv_hint);
		String result;
		if (isPermanent) {
			cbMode.setVisibility(View.GONE);
			toggleDeleteMode(context, nameDelete, view, false);
			result = context.getString(R.string.delete_permantly);
		} else {
			cbMode.setVisibility(View.VISIBLE);
			// The checkbox itself takes no taps. The btn_checkbox view toggles it instead, so the
			// wider row acts as the tap target and the texts are rebuilt in the same handler.
			cbMode.setClickable(false);
			cbMode.setChecked(false);
			toggleDeleteMode(context, nameDelete, view, cbMode.isChecked());
			view.findViewById(R.id.btn_checkbox).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = cbMode.isChecked();
					cbMode.setChecked(!isChecked);
					toggleDeleteMode(context, nameDelete, view, cbMode.isChecked());
				}
			});

			result = context.getString(R.string.move) + " " + context.getString(R.string.to_recycle_bin);
		}

		tvHint.setText(result);

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.agree), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (listener != null) {
							// isPermanent is checked again here, so a permanent delete reports
							// false even though the hidden checkbox also stays unchecked.
							boolean toRecycleBin = !(isPermanent) && cbMode.isChecked();
							listener.onButtonOK(toRecycleBin);
						}
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		alertDialog.show();
	}

	/**
	 * Rewrites tv_title and tv_message for the chosen mode. With toRecycleBin the message reads
	 * "<are_you_sure_to> <move>:\n<name> <to_recycle_bin>?"; otherwise it uses delete and
	 * cannot_recovered. The verb and suffix are lower-cased.
	 */
	private static void toggleDeleteMode(Context context, String nameDelete, View rootView, boolean toRecycleBin) {
		String stRecycleBin = context.getString(R.string.to_recycle_bin);
		String strDelete;
		String strDeleteLower;

		if (toRecycleBin) {
			strDelete = context.getString(R.string.move) + " "+ context.getString(R.string.to_recycle_bin);
			strDeleteLower = context.getString(R.string.move);
		} else {
			strDelete = context.getString(R.string.delete);
			strDeleteLower = context.getString(R.string.delete);
		}
		TextView tvTitle = rootView.findViewById(R.id.tv_title);
		tvTitle.setText(strDelete);
		TextView tvMessage = rootView.findViewById(R.id.tv_message);
		tvMessage.setText(context.getString(R.string.are_you_sure_to) + " " + strDeleteLower.toLowerCase() + ":\n" + nameDelete + " " + (toRecycleBin ? stRecycleBin: context.getString(R.string.cannot_recovered)).toLowerCase() + "?");
	}


	/**
	 * Shows counts over items, but the total size over selectedItems, which falls back to items
	 * when it is null.
	 */
	public static void showInfoMulFilesDialog(final Context context, ArrayList<FileItem> items, ArrayList<FileItem> selectedItems) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.dialog_details_file, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(view);

		LinearLayout containerInfo = view.findViewById(R.id.info_container);

		StringBuilder contains = new StringBuilder();
		contains.append("\n");

		int countFiles;
		long totalSize;
		int size = items.size();
		int countFolder = 0;
		for (int position=0; position< size; position++) {
			FileItem item = items.get(position);
			int numberItem = position + 1;
			contains.append(numberItem).append(". ");
			// Only directories are counted here; every other entry counts as a file when
			// countFiles is worked out below.
			if (item.isDirectory()) {
				countFolder++;
				contains.append(context.getString(R.string.folder).toLowerCase());
			}else {
				contains.append(context.getString(R.string.file).toLowerCase());
			}
			Flog.d(TAG, "showInfoMul_item " + position + ": " + item.getSize());
			contains.append(" \"").append(item.getName()).append("\"");

			if(position != size -1){
				contains.append(",  ");
			}
		}
		contains.append("\n").toString();
		// Example: 5 items with 2 directories gives 3 files and 2 folders, each count worded
		// through FileUtils.getTextOnNumItems.
		countFiles = size - countFolder;

		String strFileFolder = FileUtils.getTextOnNumItems(context, countFiles)+ " " + context.getString(R.string.file) + ", "
				+ FileUtils.getTextOnNumItems(context, countFolder) + " " + context.getString(R.string.folder);
		addText(containerInfo,context.getString(R.string.contains), strFileFolder);


		// calculate size
		if(selectedItems == null){
			selectedItems = items;
		}

		totalSize = FileUtils.getTotalBytes(selectedItems);

		Flog.d(TAG, "showInfoMul_size=" + items.size() + "_totalSize=" + totalSize);

		// formatFileSize turns the byte total into a localized short form such as "1.2 MB".
		String sizeFormated = Formatter.formatFileSize(context, totalSize);

		addText(containerInfo, context.getString(R.string.size), sizeFormated);

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialogBuilder.create().show();
	}

	/**
	 * Rows are added in a fixed order: name, date, size, type, path, permissions. Rows with a null
	 * or "null" value are dropped by addText.
	 */
	public static void showInfoFileDialog(final Context context, FileItem item) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.dialog_details_file, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(view);

		LinearLayout containerInfo = view.findViewById(R.id.info_container);

		// filename
		addText(containerInfo, context.getString(R.string.filename), item.getName());

		// last_modified
		addText(containerInfo, context.getString(R.string.last_modified), item.getDateFormated());

		// size
		Flog.d(TAG, "size of file="+ item.getSize());
		addText(containerInfo, context.getString(R.string.size), item.getSizeFormated());

		// filetype
		String mimeType = MimeTypes.getMimeType(item.getPath(), item.isDirectory());
		// No filetype row is shown when MimeTypes cannot give a type.
		if(mimeType != null){
			addText(containerInfo, context.getString(R.string.filetype), mimeType);
		}

		// path
		addText(containerInfo, context.getString(R.string.path), item.getPath());

		// permission
		addText(containerInfo, context.getString(R.string.permission), item.getPermissions());

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialogBuilder.create().show();
	}

	/**
	 * Skips values that are null or the literal text "null", which is what concatenating a null
	 * produces. The container's own params are cast to LinearLayout.LayoutParams, so the container
	 * must sit inside a LinearLayout or the cast throws.
	 */
	private static void addText(LinearLayout containerInfo, String title, String value) {
		Context context = containerInfo.getContext();
		if (value != null && !value.equals("null") && context != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerInfo.getLayoutParams();
			TextView textView = new TextView(context);
			textView.setLayoutParams(layoutParams);

			LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
			// The bottom margin of margin_small_size spaces the stacked rows apart.
			tempParams.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.margin_small_size));

			// Html.fromHtml renders the title in bold. The value is inserted as is, so it is
			// parsed as HTML too.
			String result = "<b>" + title + ": </b> " + value;
			textView.setText(Html.fromHtml(result));
			containerInfo.addView(textView);
		}
	}

	/**
	 * Shared by the flip and slide animations.
	 */
	private static final long ANIM_DURATION = 300L;//ms
	/**
	 * Sets an absolute angle in degrees at once, with no animation.
	 */
	public static void rotateImageView(ImageView imageView, float angle){
		imageView.setRotation(angle);
	}

	public static void flipVerticallyView(View view, boolean flipUp){
		// The animator resource must hold a single ObjectAnimator for this cast to hold. Its own
		// duration is replaced by ANIM_DURATION.
		ObjectAnimator alphaAnimator = (ObjectAnimator)AnimatorInflater.loadAnimator(view.getContext(), flipUp ? R.animator.flipping_up : R.animator.flipping_down);
		alphaAnimator.setTarget(view);
		alphaAnimator.setDuration(ANIM_DURATION);
		alphaAnimator.start();
	}
	public static void animSlideUp(View view ,Animation.AnimationListener listener, boolean dontAnim) {
		// Scales Y from 1 to 0 around the top edge, so the view folds upward. fillAfter keeps it
		// collapsed afterwards. Visibility is not changed, so the view still takes up layout
		// space.
		ScaleAnimation myAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		myAnim.setAnimationListener(listener);
		// A duration of 0 jumps straight to the end state, and the listener is still notified.
		myAnim.setDuration(dontAnim ? 0 : ANIM_DURATION);
		myAnim.setFillAfter(true);
		view.startAnimation(myAnim);
	}

	public static void animSlideDown(final View view, Animation.AnimationListener listener, boolean dontAnim) {
		// The view must be VISIBLE before it animates. Y then grows from 0 to 1, downward from the
		// top edge.
		view.setVisibility(View.VISIBLE);
		ScaleAnimation myAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		myAnim.setAnimationListener(listener);
		myAnim.setDuration(dontAnim ? 0 : ANIM_DURATION);
		myAnim.setFillAfter(true);

		view.startAnimation(myAnim);
	}


	public static void setColorViews(int color, View... list) {
		// An ImageView is tinted, a TextView (buttons included) gets a text colour, and any other
		// ViewGroup gets a background colour. A plain View matches none of these and is left
		// unchanged.
		for(View v: list){
			if(v instanceof ImageView){
				setTintColor((ImageView)v, color);
			}else if(v instanceof TextView){
				((TextView)v).setTextColor(color);
			}else if(v instanceof ViewGroup) {
				((ViewGroup) v).setBackgroundColor(color);
			}
		}
	}

	public static void setTintColor(ImageView imageView, int color) {
		// MULTIPLY scales each channel of the image by the colour, so white pixels become exactly
		// the colour and black pixels stay black.
		ColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		imageView.setColorFilter(colorFilter);
	}

	/**
	 * isBlack false asks for dark status-bar icons, which are available from API 23.
	 * setSystemUiVisibility(0) in the other branch clears every system UI flag on the decor view,
	 * not only the light-status-bar one.
	 */
	public static void setConstractStatusBar(Activity activity, boolean isBlack) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			if (!isBlack) {
				// case: background is lighter
				// set status bar to black
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				}
			} else{
				// case: background is darker
				// set status bar to white (recover to original)
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					window.getDecorView().setSystemUiVisibility(0);
				}
			}
		}
	}

	public static boolean isColorDark(@ColorInt int backgroundColor) {
		// Weighted luminance uses 0.299, 0.587 and 0.114. Pure red gives 1 - 76.2/255 ≈ 0.70,
		// which counts as dark. Grey 128 gives ≈ 0.498, which counts as light. White gives 0.
		double darkness = 1 - (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255;
		return !(darkness < 0.5);
	}

	/**
	 * The status bar draws a custom colour only when the translucent flag is cleared and system
	 * bar backgrounds are enabled, which is why both flag changes come before setStatusBarColor.
	 * Before Lollipop the call does nothing.
	 */
	public static void setColorStatusBar(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// finally change the color
			window.setStatusBarColor(color);
		}
	}

	@ColorInt
	public static int getColorDarker(@ColorInt int color) {
		// Keeps 80% of each RGB channel, so the colour is darkened by a fifth.
		float factor = 0.8f;
		return manipulateColor(color, factor);
	}

	/**
	 * Alpha is kept and each RGB channel is scaled and rounded. For example, (100,150,200) at 0.8
	 * becomes (80,120,160). With a factor above 1, 200 × 1.5 = 300 is clamped to 255.
	 */
	public static int manipulateColor(int color, float factor) {
		int a = Color.alpha(color);
		int r = Math.round(Color.red(color) * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color) * factor);
		return Color.argb(a,
				Math.min(r, 255),
				Math.min(g, 255),
				Math.min(b, 255));
	}
}
