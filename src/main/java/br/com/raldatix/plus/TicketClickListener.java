/*
 * Ticket form click handler that keeps the activity, the equipment JSON array and four input
 * widgets from construction, and on each click forwards them with the clicked view to the
 * activity, which does the work.
 */
package br.com.raldatix.plus;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

/**
 * Binds the form widgets and the equipment list once; every click hands them, plus the clicked
 * view, to MainActivity.onTicketClick.
 */
public final class TicketClickListener implements View.OnClickListener {
 public final MainActivity activity;
 /**
  * The array passed in is stored as is, so any later change to it shows up on the next click.
  */
 public final JSONArray equipments;
 public final Spinner equipmentSpinner;
 public final Spinner problemSpinner;
 public final EditText descriptionField;
 public final Spinner prioritySpinner;

 public TicketClickListener(
     MainActivity activity,
     JSONArray equipments,
     Spinner equipmentSpinner,
     Spinner problemSpinner,
     EditText descriptionField,
     Spinner prioritySpinner
 ) {
     this.activity = activity;
     this.equipments = equipments;
     this.equipmentSpinner = equipmentSpinner;
     this.problemSpinner = problemSpinner;
     this.descriptionField = descriptionField;
     this.prioritySpinner = prioritySpinner;
 }

 @Override
 public final void onClick(View v) {
     // Widgets, not their values, are passed, so the activity reads the selections and text as
     // they stand when the click happens.
     activity.onTicketClick(equipments, equipmentSpinner, problemSpinner, descriptionField, prioritySpinner, v);
 }
}
