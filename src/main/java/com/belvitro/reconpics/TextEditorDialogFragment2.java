/*
 * Lets the user type text, pick its colour and pass both to a listener. show creates the fragment
 * and starts the dialog. The caller sets the listener on the returned instance, and the listener
 * is read only when Done is tapped. colorCode is shared by the colour cells' click handlers and
 * the Done handler. It starts white, each tap overwrites it and recolours the field, and Done
 * reads its last value.
 */
package com.belvitro.reconpics;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.databinding.ColorPickerItemListBinding;

/**
 * The photo editor's text tool: a full-screen dialog with a text field, a row of colours and a
 * Done button. Picking a colour recolours the typed text; Done closes the dialog and hands the
 * text and the colour to the listener. Nothing is handed back for empty text.
 *
 * A platform DialogFragment, so any Activity can show it through its own fragment manager.
 */
public class TextEditorDialogFragment2 extends DialogFragment
{
	/**
	 * The fragment's tag in the fragment manager: the class's simple name.
	 */
	public static final String TAG = TextEditorDialogFragment2.class.getSimpleName();

	public interface TextEditor
	{
		/**
		 * colorCode is a resolved ARGB colour, not a resource id.
		 */
		void onDone(String inputText, int colorCode);
	}

	/**
	 * Colour resource ids in the order the row shows them; the array's length is the item count.
	 */
	private static final int[] COLORS = {
		R.color.blue_color_picker, R.color.brown_color_picker, R.color.green_color_picker,
		R.color.orange_color_picker, R.color.red_color_picker, R.color.red_orange_color_picker,
		R.color.sky_blue_color_picker, R.color.violet_color_picker, R.color.yellow_color_picker,
		R.color.yellow_green_color_picker, R.color.black, R.color.white };

	private TextEditor textEditor;
	/**
	 * It also seeds the field's text colour, so text typed without picking a colour is returned as
	 * white.
	 */
	private int colorCode = Color.WHITE;

	public static TextEditorDialogFragment2 show(Activity activity)
	{
		TextEditorDialogFragment2 fragment = new TextEditorDialogFragment2();
		// The dialog's view is built after this returns, so a listener set on the result is in
		// place before Done can be tapped.
		fragment.show(activity.getFragmentManager(), TAG);

		return fragment;
	}

	public void setOnTextEditorListener(TextEditor textEditor)
	{
		this.textEditor = textEditor;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Dialog dialog = getDialog();

		if (dialog != null && dialog.getWindow() != null)
		{
			// The window's size and background are set here because the dialog exists by onStart;
			// MATCH_PARENT both ways makes it full-screen.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.add_text_dialog, container, false);

		final EditText editText = view.findViewById(R.id.add_text_edit_text);
		TextView doneText = view.findViewById(R.id.add_text_done_tv);
		RecyclerView colorPicker = view.findViewById(R.id.add_text_color_picker_recycler_view);

		editText.setTextColor(colorCode);

		colorPicker.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
		// Items never change the row's size, so RecyclerView can skip relayout of the row itself.
		colorPicker.setHasFixedSize(true);
		colorPicker.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
				// An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
				return new RecyclerView.ViewHolder(ColorPickerItemListBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false).getRoot()) { };
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
			{
				final int color = ContextCompat.getColor(holder.itemView.getContext(), COLORS[position]);

				holder.itemView.findViewById(R.id.color_picker_view).setBackgroundColor(color);
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The resolved colour, such as the ARGB value of R.color.white for the
						// last cell, replaces any earlier pick.
						colorCode = color;
						editText.setTextColor(color);
					}
				});
			}

			@Override
			public int getItemCount()
			{
				return COLORS.length;
			}
		});

		doneText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed first, and the text is still read from the held
				// EditText.
				dismiss();

				String inputText = editText.getText().toString();

				// With no listener set, Done only closes the dialog.
				if (inputText.length() > 0 && textEditor != null)
				{
					textEditor.onDone(inputText, colorCode);
				}
			}
		});

		return view;
	}
}
