/*
 * Shows the Report passed as the "Patient" extra in the id, name, birth-date and sex inputs,
 * writes the edits back into it, and returns it as the result on confirm. onCreate wires the views
 * and button listeners before loadPatient fills them. Reset swaps in a fresh Report. The report
 * button opens ReportActivity and then confirms as well.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Edits the Report passed in the "Patient" extra. The id holds the ID field, the name holds the
 * name, and sex 1 maps to the patient_radiom button.
 */
public class PatientActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private EditText idInput;
    private EditText nameInput;
    private DatePicker datePicker;
    private TextView cancelButton;
    private TextView sureButton;
    private TextView resetButton;
    private TextView reportButton;
    protected Report patient;
    /**
     * Class-wide strings, each set to "-" when the class is loaded.
     */
    public static String firstInfo;
    public static String secondInfo;
    public static String thirdInfo;

    static {
        firstInfo = "-";
        secondInfo = "-";
        thirdInfo = "-";
    }

    /**
     * patient and its birth date must be non-null, or Calendar.setTime throws. Any sex other than 1
     * checks patient_radiow.
     */
    protected void updateViews()
    {
        idInput.setText(patient.getId());
        nameInput.setText(patient.getName());

        Date birth = patient.getBirthDate();
        Calendar c = Calendar.getInstance();
        c.setTime(birth);
        // Calendar months are zero-based, as DatePicker expects, so the month passes through
        // unchanged.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        RadioButton rbm = (RadioButton) findViewById(R.id.patient_radiom);
        RadioButton rbw = (RadioButton) findViewById(R.id.patient_radiow);
        if (patient.getSex() == 1) {
            // The group listener is already attached, so these calls fire onCheckedChanged, which
            // writes the same sex back.
            rbm.setChecked(true);
            rbw.setChecked(false);
        }
        else {
            rbm.setChecked(false);
            rbw.setChecked(true);
        }
    }
    protected void loadPatient()
    {
        Intent intent = getIntent();
        // The cast needs the extra to be a Report.
        patient = (Report) intent.getSerializableExtra("Patient");
        updateViews();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId)
    {
        // Any id other than patient_radiow sets sex 1, including -1 when the group is
        // cleared.
        if (checkId == R.id.patient_radiow)
            patient.setSex(0);
        else patient.setSex(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.patient_cancel:
                finish();
                break;
            case R.id.patient_sure:
                // Reuses the launching intent as the result, so the edited Report replaces its
                // "Patient" extra.
                Intent intent = getIntent();
                patient.setName(nameInput.getText().toString());
                patient.setId(idInput.getText().toString());
                Date date = new Date();
                Calendar c = Calendar.getInstance();

                // Only the date fields change; the hour, minute and second stay those of the
                // moment the button was pressed.
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                date = c.getTime();
                patient.setBirthDate(date);

                intent.putExtra("Patient", patient);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.patient_reset:
                // The reset fields are returned only if sure is pressed later; cancel finishes
                // without setting a result.
                patient = new Report();
                updateViews();
                break;
            case R.id.patient_report:
                Intent intent_report = new Intent(this, ReportActivity.class);
                // ReportActivity is started with no extras from here.
                startActivity(intent_report);
                // The edits go back as with sure, which also finishes.
                onClick(sureButton);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        idInput = (EditText) findViewById(R.id.patient_id);
        nameInput = (EditText) findViewById(R.id.patient_name);
        datePicker = (DatePicker) findViewById(R.id.patient_datepicker);
        // A spinner-only date picker without the calendar view, on a black background.
        datePicker.setCalendarViewShown(false);
        datePicker.setBackgroundColor(Color.BLACK);
        datePicker.setDrawingCacheBackgroundColor(Color.BLACK);

        cancelButton = (TextView) findViewById(R.id.patient_cancel);
        cancelButton.setOnClickListener(this);
        sureButton = (TextView) findViewById(R.id.patient_sure);
        sureButton.setOnClickListener(this);
        resetButton = (TextView) findViewById(R.id.patient_reset);
        resetButton.setOnClickListener(this);
        reportButton = (TextView) findViewById(R.id.patient_report);
        reportButton.setOnClickListener(this);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.patient_radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        // Runs last so every view and listener exists when updateViews fills them.
        loadPatient();
    }
}
