/*
 * Lets the user pick when a feed item should remind them, then hands that choice back to the
 * calling activity and closes. onCreate reads the item from the "reminderitem" extra, wires the
 * nine tiles and the cancel button to onClick, and builds a date-time dialog for the ninth tile.
 * The preset tiles and the dialog's set button all end in setReminder, which highlights the chosen
 * tile and returns the item with an epoch in milliseconds.
 */
package com.next.vula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.next.vula.templates.GeneralFeedSortable;
import com.rennevio.vulapackage.R;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class Reminder extends Activity implements View.OnClickListener {

	/**
	 * Tile view ids in display order; a tile's position here is the index passed to
	 * clearAllButtonBackgroundsExcept, so B9 is index 8.
	 */
	int buttonGrid[] = { R.id.B1, R.id.B2, R.id.B3, R.id.B4, R.id.B5,
			R.id.B6, R.id.B7, R.id.B8, R.id.B9 };
	GeneralFeedSortable feedItem;
	View customeTimePickerView;
	AlertDialog customTimePickerDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dark_reminder_panel);

		setAllButtonsEnabled(true);
		
		feedItem = (GeneralFeedSortable) this.getIntent().getSerializableExtra(
				"reminderitem");

        //finish if somehow there is no item
		if (feedItem == null) {
			// finish only schedules the close, so the rest of onCreate still runs after this.
			this.finish();
		}
		
		// The cancel button shows only when the caller passes allowCancel as true.
		if (!this.getIntent().getBooleanExtra("allowCancel", false)){
			findViewById(R.id.cancelReminderButton).setVisibility(View.GONE);
		}

		// Inflated once and kept, so onClick can later read the chosen date and time from it.
		customeTimePickerView = View.inflate(this, R.layout.date_time_picker,
				null);
		customeTimePickerView.findViewById(R.id.date_time_set)
				.setOnClickListener(this);

		customTimePickerDialog = new AlertDialog.Builder(this)
				.create();
		customTimePickerDialog.setView(customeTimePickerView);
	}

	/**
	 * Returns the item and the epoch under the extras feedItem and epoch with RESULT_OK, then
	 * closes; selected is a buttonGrid index, or -1 for no tile.
	 */
	private void setReminder(long epoch, int selected) {
		
		clearAllButtonBackgroundsExcept(selected);

		Intent pass = new Intent();
		pass.putExtra("feedItem", (Serializable) feedItem);
		pass.putExtra("epoch", epoch);
		setResult(RESULT_OK, pass);
		finish();
	}

	private long delayHrsWithEpoch(int hrs) {
		// The product is computed in int before widening to long, which holds up to 596 hours; 24
		// gives 86,400,000 ms and the largest preset, 336, gives 1,209,600,000.
		return (System.currentTimeMillis() + hrs * 60 * 60 * 1000);
	}

	@Override
	public void onClick(View v) {

		int clickedID = v.getId();

		switch (clickedID) {
		case R.id.cancelReminderButton:

			//clear reminder, as this is needed to set notification to NULL
			setReminder(-1, -1);
			break;

		case R.id.date_time_set:

			DatePicker datePicker = (DatePicker) customeTimePickerView
					.findViewById(R.id.date_picker);
			TimePicker timePicker = (TimePicker) customeTimePickerView
					.findViewById(R.id.time_picker);
			// DatePicker months are zero-based like GregorianCalendar's, so they pass straight
			// through; the time is taken in the device's default time zone.
			GregorianCalendar cal = new GregorianCalendar(
					datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute());

			Long epochMils = cal.getTimeInMillis();

			// A time that is already past or at most ten seconds ahead is refused and shown in the
			// heading; otherwise the result goes back with tile index 8.
			if ((epochMils - System.currentTimeMillis()) <= 1000 * 10) {
				setFeedback("Require Larger Period");
			} else {
				setReminder(epochMils, 8);
			}

			customTimePickerDialog.dismiss();

			break;

		case R.id.B1:
			setReminder(delayHrsWithEpoch(1), 0);
			break;
		case R.id.B2:
			setReminder(delayHrsWithEpoch(4), 1);
			break;
		case R.id.B3:
			setReminder(delayHrsWithEpoch(8), 2);
			break;
		case R.id.B4:
			setReminder(delayHrsWithEpoch(24), 3);
			break;
		case R.id.B5:
			setReminder(delayHrsWithEpoch(48), 4);
			break;
		case R.id.B6:
			setReminder(delayHrsWithEpoch(72), 5);
			break;
		case R.id.B7:
			setReminder(delayHrsWithEpoch(168), 6);
			break;
		case R.id.B8:
			setReminder(delayHrsWithEpoch(336), 7);
			break;
		case R.id.B9:

			clearAllButtonBackgroundsExcept(8);
			customTimePickerDialog.show();
			break;

		}

	}

	private void setFeedback(String s) {
		((TextView) findViewById(R.id.reminderHeading)).setText(s);
	}

	private void setAllButtonsEnabled(boolean b) {

		for (int id : buttonGrid) {
			findViewById(id).setOnClickListener(b ? this : null);
		}

		findViewById(R.id.cancelReminderButton).setOnClickListener(
				b ? this : null);

	}

	private void clearAllButtonBackgroundsExcept(int selected) {

		for (int id : buttonGrid) {
			findViewById(id).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.reminder_tile));
		}

        //-1 passed in if want to clear all
		if (selected != -1) {
			findViewById(buttonGrid[selected])
					.setBackgroundDrawable(
							getResources().getDrawable(
									R.drawable.reminder_tile_selected));
		}
	}
}
