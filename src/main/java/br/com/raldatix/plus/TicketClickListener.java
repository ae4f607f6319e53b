package br.com.raldatix.plus;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

/**
 * Binds the form widgets and array once; every click hands them, plus the clicked view, to
 * MainActivity.onTicketClick.
 */
public final class TicketClickListener implements View.OnClickListener {
 public final MainActivity activity;
 public final JSONArray array;
 public final Spinner fromSpinner;
 public final Spinner toSpinner;
 public final EditText amountField;
 public final Spinner typeSpinner;

 public TicketClickListener(
     MainActivity activity,
     JSONArray array,
     Spinner fromSpinner,
     Spinner toSpinner,
     EditText amountField,
     Spinner typeSpinner
 ) {
     this.activity = activity;
     this.array = array;
     this.fromSpinner = fromSpinner;
     this.toSpinner = toSpinner;
     this.amountField = amountField;
     this.typeSpinner = typeSpinner;
 }

 @Override
 public final void onClick(View v) {
     // Only widget references are held, so any value read from them reflects the form at click
     // time.
     activity.onTicketClick(array, fromSpinner, toSpinner, amountField, typeSpinner, v);
 }
}
