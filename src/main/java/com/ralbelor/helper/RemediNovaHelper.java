/*
 * Launches an external sensor app for one questionnaire measurement and routes the reading it
 * sends back to a listener as question-id and value pairs. openApp stores the request URI, picks
 * the sensor from the URI host and starts a fixed component with an explicit intent. Later,
 * handleIntent picks the handler from the returned sensor_type extra. Each handler reads that
 * sensor's values from intent extras and the target question ids from the query parameters of the
 * stored URI, so openApp must run before handleIntent on the same instance. The host names and the
 * sensor_type values are separate vocabularies and must be kept in step.
 */
package com.ralbelor.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.util.NumberUtil;

/**
 * Opens the Remedi Nova sensor apps and passes their readings back to the questionnaire.
 * The device is taken from the uri host, the question ids from its query parameters.
 * <p>
 * Remedi Nova device params.
 * <p>
 * thermometer: tempCQuestionId&tempFQuestionId
 * bloodpressure: systolicQuestionId&diastolicQuestionId&pulseRateQuestionId
 * pulseoximeter: spo2QuestionId&pulseRateQuestionId
 * ecg: pulseRateQuestionId&ecgGraphQuestionId
 * lipid_profile: totalCholesterolQuestionId&hdlCholesterolQuestionId&triglyceridesQuestionId&ldlFriedewaldQuestionId&ldlIranianQuestionId
 * optical_reader: testTypeQuestionId&imageQuestionId&testNameQuestionId&testResultQuestionId&imageNameQuestionId
 * glucometer: glucoseQuestionId
 * fetal_doppler: heartRateQuestionId
 * stethoscope: stethoscopeQuestionId
 */
@SuppressWarnings("FieldCanBeLocal")
public class RemediNovaHelper {

    /**
     * Extra key read from the returned intent. Its value selects the handler in handleIntent, and
     * the static check at the end of the class tests only whether it is present.
     */
    public static final String SENSOR_TYPE = "sensor_type";

    /**
     * Values of the sensor_type extra, matched exactly, including case and spaces. They are not
     * the URI host names: for example, the host "lipid_profile" pairs with the returned type
     * "LipidCare".
     */
    public static final String THERMOMETER = "Thermometer";
    public static final String BLOOD_PRESSURE = "Blood Pressure";
    public static final String PULSE_OXIMETER = "Pulse Oximeter";
    public static final String ECG = "ECG";
    public static final String LIPIDCARE = "LipidCare";
    public static final String OPTICAL_READER = "OpticalReader";
    public static final String GLUCOMETER = "Glucometer";
    public static final String FETAL_DOPPLER = "Fetal Doppler";
    public static final String STETHO_SCOPE = "StethoScope";

    /**
     * Extra key for the isUseSensor flag, which every launch sends.
     */
    public static final String USE_SENSOR = "use_sensor";

    /**
     * Result extra keys for the thermometer. Both readings come back as strings and are never
     * parsed here.
     */
    public static final String TEMP_CELCIUS = "celcius";
    public static final String TEMP_FAHRENHEIT = "fahrenheit";

    /**
     * Result extra keys for blood pressure.
     */
    public static final String SYSTOLIC = "systolic";
    public static final String DIASTOLIC = "diastolic";
    /**
     * PULSE_RATE, PULSERATE and ECG_PULSERATE all hold "pulse_rate", so the blood pressure, pulse
     * oximeter and ECG handlers read the same extra key.
     */
    public static final String PULSE_RATE = "pulse_rate";
    public static final String PULSERATE = "pulse_rate";

    public static final String SPO2_VALUE = "spo2";

    public static final String ECG_PULSERATE = "pulse_rate";
    public static final String ERROR = "error";
    /**
     * Optical reader result keys. The image comes back as a file path string, not as image data.
     */
    private static final String FILE_PATH = "opticalImagePath";

    private static final String TEST_NAME = "testName";
    private static final String TEST_RESULT = "testResult";
    private static final String IMAGE_NAME = "imageName";


    /**
     * Lipid panel result keys, each read as a string.
     */
    private static final String TOTAL_CHOLESTEROL = "total_cholesterol";
    private static final String HDL_CHOLESTEROL = "hdl_cholesterol";
    private static final String TRIGLYCERIDES = "triglycerides";
    private static final String LDL_FRIEDEWALD = "ldl_friedewald";
    private static final String LDL_IRANIAN = "ldl_iranian";


    /**
     * Glucometer result key.
     */
    private static final String GLUCOMETER_VALUE = "glucometer_value";

    public static final String FETAL_DOPPLER_HEART_RATE = "heart_rate";
    /**
     * Despite the file-like name, this is the extra key under which the stethoscope result string
     * is read.
     */
    public static final String STETHO_FILE_NAME = "Stetho_Reading";


    /**
     * Keys for the twelve ECG lead waveforms. Each is read as a short array and passed to the
     * listener unchanged.
     */
    public static final String ECG_LEAD1 = "ecg_lead1";
    public static final String ECG_LEAD2 = "ecg_lead2";
    public static final String ECG_LEAD3 = "ecg_lead3";
    public static final String ECG_AVR = "ecg_avr";
    public static final String ECG_AVL = "ecg_avl";
    public static final String ECG_AVF = "ecg_avf";
    public static final String ECG_V1 = "ecg_v1";
    public static final String ECG_V2 = "ecg_v2";
    public static final String ECG_V3 = "ecg_v3";
    public static final String ECG_V4 = "ecg_v4";
    public static final String ECG_V5 = "ecg_v5";
    public static final String ECG_V6 = "ecg_v6";

    /**
     * Receives every parsed result. When it is null, the handlers still read the intent but
     * deliver nothing.
     */
    private RemediNovaListener listener;
    /**
     * Source of the chosen test type and the patient id. It is used only when the optical reader
     * is launched.
     */
    private BaseQuestionnaireFragment questionnaireFragment;

    /**
     * Request URI from the latest openApp call, whose query parameters supply the question ids.
     * Each launch overwrites it, so any reply is paired with the question ids of the most recent
     * request.
     */
    private Uri processingUri;

    /**
     * Callback set with one method per sensor, where each value follows the question id it should
     * fill. Values are the raw extras, so any of them is null if the sensor app did not send that
     * key.
     */
    public interface RemediNovaListener {

        void onSetThermometerResult(Integer tempCQuestionId, String tempC, Integer tempFQuestionId, String tempF);

        void onSetBloodPressureResult(Integer systolicQuestionId, String systolic, Integer diastolicQuestionId, String diastolic,
                                      Integer pulseRateQuestionId, String pulseRate);

        void onSetPulseOxiMeterResult(Integer spo2QuestionId, String spo2, Integer pulseRateQuestionId, String pulseRate);

        void onSetLipidProfileResult(Integer totalCholesterolQuestionId, String totalCholesterol, Integer hdlCholesterolQuestionId, String hdl,
                                     Integer triglyceridesQuestionId, String triglycerides, Integer ldlFriedewaldQuestionId, String ldlFriedewald,
                                     Integer ldlIranianQuestionId, String ldlIranian);

        /**
         * The pulse rate fills its own question, while all twelve lead arrays go to the single ECG
         * graph question.
         */
        void onSetECGResult(Integer pulseRateQuestionId, String pulseRate, Integer ecgGraphQuestionId, short[] lead1Short, short[] lead2Short, short[] lead3Short, short[] avrLead, short[] avlLead, short[] avfLead, short[] v1Lead, short[] v2Lead, short[] v3Lead, short[] v4Lead, short[] v5Lead, short[] v6Lead);

        /**
         * imagePath is the file path string taken from the opticalImagePath extra.
         */
        void onSetOpticalReaderResult(Integer imageQuestionId, String imagePath, Integer testNameQuestionId, String testName, Integer testResultQuestionId, String testResult, Integer imageNameQuestionId, String imageName);

        void onSetGlucometerResult(Integer glucoseQuestionId, String glucometerValue);

        void onSetFetalDopplerResult(Integer heartRateQuestionId, String heartRate);

        void onSetStethoscopeResult(Integer stethoscopeQuestionId, String stethoReading);
    }

    /**
     * Sent as use_sensor on every launch; nothing in this class changes it from true.
     */
    private boolean isUseSensor = true;

    /**
     * Stores both collaborators without checking them. The fragment is first dereferenced when the
     * optical reader is opened.
     */
    public RemediNovaHelper(RemediNovaListener listener, BaseQuestionnaireFragment questionnaireFragment) {
        this.listener = listener;
        this.questionnaireFragment = questionnaireFragment;
    }

    /**
     * Dispatches on the URI host. For example, host "bloodpressure" with query
     * systolicQuestionId=12&diastolicQuestionId=13&pulseRateQuestionId=14 launches the blood
     * pressure component, and those three ids are used when the reading returns. A host matching
     * no case launches nothing, but the URI is still stored.
     */
    public void openApp(Activity activity, Uri uri) {
        // Stored before dispatch, so it is set even if the launch then fails or the optical reader
        // check returns early.
        this.processingUri = uri;
        try {
            switch (uri.getHost()) {
                case "thermometer":
                    openThermometer(activity);
                    break;

                case "bloodpressure":
                    openBloodPressure(activity);
                    break;

                case "pulseoximeter":
                    openPulseOxiMeter(activity);
                    break;

                case "ecg":
                    openECG(activity);
                    break;

                case "lipid_profile":
                    openLipidProfile(activity);
                    break;

                case "optical_reader":
                    openOpticalReader(activity, uri);
                    break;

                case "glucometer":
                    openGlucometer(activity);
                    break;

                case "fetal_doppler":
                    openFetalDoppler(activity);
                    break;

                case "stethoscope":
                    openStethoscope(activity);
                    break;

            }
        } catch (Exception e) {
            // Any exception from the launch path lands here. This includes the
            // ActivityNotFoundException that startActivity throws when the target component is not
            // installed. The user sees this toast and no reading will follow.
            Toast.makeText(activity, "ReMeDi Nova app not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each open method builds an explicit intent for a fixed package and class, so no intent
     * resolution or chooser is involved. Only the component differs between sensors, apart from
     * the extra data the optical reader sends.
     */
    private void openThermometer(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        // Identifies the calling activity class and package to the sensor app.
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_icare", "com.neurosynaptic.ble.sensors.TemperatureSensor1"));
        // The sensor activity starts in a new task, not through startActivityForResult, so nothing
        // arrives through onActivityResult. Readings reach this class only when a caller passes
        // the returned intent to handleIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openBloodPressure(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_icare", "com.neurosynaptic.ble.sensors.BloodPressureSensor1"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openPulseOxiMeter(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_icare", "com.neurosynaptic.ble.sensors.PulseOxiMeterSensor1"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openECG(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_icare", "com.neurosynaptic.bluetooth.sensors.ECGSensor1"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openLipidProfile(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        // The lipid, glucometer and fetal doppler components are addressed in a different package
        // from the other sensors. Each package and class pair must match the installed app
        // exactly, or the launch fails into the toast above.
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_iassist", "com.neurosynaptic.usb.LipidSensor"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Only the optical reader needs questionnaire state: its test type must already be answered
     * before the reader can start.
     */
    private void openOpticalReader(Activity activity, Uri uri) {
        // The testTypeQuestionId query parameter of the same URI names the question whose answer
        // holds the test type.
        Integer selectedOptionQuestionId = NumberUtil.parseInt(uri.getQueryParameter("testTypeQuestionId"));

        String testType = questionnaireFragment.getAnswer(selectedOptionQuestionId);
        // TextUtils.isEmpty treats a null answer and an empty string alike. In either case a
        // prompt is shown and nothing is launched, though processingUri has already been replaced.
        if (TextUtils.isEmpty(testType)) {
            Toast.makeText(activity, R.string.please_select_test_type, Toast.LENGTH_SHORT).show();

            return;
        }

        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        // Only this launch also sends the patient id and the chosen test type.
        intent.putExtra("pid", questionnaireFragment.getPatientId());
        intent.putExtra("test_type", testType);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_icare", "com.neurosynaptic.usb.Optical_Reader"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openGlucometer(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_iassist", "com.neurosynaptic.usb.GlucometerSensor"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openFetalDoppler(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_iassist", "com.neurosynaptic.bluetooth.sensors.FetalDoppler1"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openStethoscope(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra(USE_SENSOR, isUseSensor);
        intent.putExtra("class_name", activity.getLocalClassName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.setComponent(new ComponentName("com.neurosynaptic.nova_icare", "com.neurosynaptic.bluetooth.sensors.StethoSensor"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Entry point for a returned reading. It relies on processingUri from the preceding openApp
     * call to know which questions to fill. A sensor_type that matches no constant falls through
     * every case and is ignored.
     */
    public void handleIntent(Intent data) {
        // Readings with no request URI (as after the helper is recreated) are dropped.
        if (processingUri == null) return;
        String sensorType = data.getStringExtra(SENSOR_TYPE);

        // A String switch compares with equals, so the value must match a constant exactly, such
        // as "Blood Pressure" with its space. A String switch also throws NullPointerException on
        // null, so callers should first confirm the extra is present, as the static check at the
        // end does.
        switch (sensorType) {
            case THERMOMETER:
                handleThermometerIntent(data);
                break;

            case BLOOD_PRESSURE:
                handleBloodPressureIntent(data);
                break;

            case PULSE_OXIMETER:
                handlePulseOxiMeterIntent(data);
                break;

            case ECG:
                handleECGIntent(data);
                break;

            case LIPIDCARE:
                handleLipidProfileIntent(data);
                break;

            case OPTICAL_READER:
                handleOpticalReaderIntent(data);
                break;

            case GLUCOMETER:
                handleGlucometerIntent(data);
                break;

            case FETAL_DOPPLER:
                handleFetalDopplerIntent(data);
                break;

            case STETHO_SCOPE:
                handleStethoscopeIntent(data);
                break;
        }
    }

    /**
     * Thermometer readings come back in both scales, each routed to its own question. Neither is
     * converted or checked here.
     */
    private void handleThermometerIntent(Intent data) {
        String tempC = data.getStringExtra(TEMP_CELCIUS);
        String tempF = data.getStringExtra(TEMP_FAHRENHEIT);

        // Question ids are read from the stored URI at reply time, not at launch. A missing query
        // parameter makes getQueryParameter return null, which is then handed to
        // NumberUtil.parseInt.
        Integer tempCQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("tempCQuestionId"));
        Integer tempFQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("tempFQuestionId"));
        if (listener != null) {
            listener.onSetThermometerResult(tempCQuestionId, tempC, tempFQuestionId, tempF);
        }
    }

    /**
     * Blood pressure returns three values, and the pulse rate uses the shared pulse_rate key.
     */
    private void handleBloodPressureIntent(Intent data) {
        String systolic = data.getStringExtra(SYSTOLIC);
        String diastolic = data.getStringExtra(DIASTOLIC);
        String pulseRate = data.getStringExtra(PULSE_RATE);

        Integer systolicQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("systolicQuestionId"));
        Integer diastolicQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("diastolicQuestionId"));
        Integer pulseRateQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("pulseRateQuestionId"));
        if (listener != null) {
            listener.onSetBloodPressureResult(systolicQuestionId, systolic, diastolicQuestionId, diastolic, pulseRateQuestionId, pulseRate);
        }
    }

    /**
     * Uses the same pulseRateQuestionId parameter name as blood pressure, so one URI convention
     * covers the pulse rate for both sensors.
     */
    private void handlePulseOxiMeterIntent(Intent data) {
        String spo2 = data.getStringExtra(SPO2_VALUE);
        String pulseRate = data.getStringExtra(PULSE_RATE);

        Integer spo2QuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("spo2QuestionId"));
        Integer pulseRateQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("pulseRateQuestionId"));
        if (listener != null) {
            listener.onSetPulseOxiMeterResult(spo2QuestionId, spo2, pulseRateQuestionId, pulseRate);
        }
    }

    /**
     * Reads the pulse rate plus twelve lead arrays. A lead key that is absent gives a null array,
     * which is passed on as it is.
     */
    private void handleECGIntent(Intent data) {
        String pulseRate = data.getStringExtra(ECG_PULSERATE);

        short[] lead1 = data.getShortArrayExtra(ECG_LEAD1);
        short[] lead2 = data.getShortArrayExtra(ECG_LEAD2);
        short[] lead3 = data.getShortArrayExtra(ECG_LEAD3);

        short[] avr = data.getShortArrayExtra(ECG_AVR);
        short[] avl = data.getShortArrayExtra(ECG_AVL);
        short[] avf = data.getShortArrayExtra(ECG_AVF);

        short[] v1 = data.getShortArrayExtra(ECG_V1);
        short[] v2 = data.getShortArrayExtra(ECG_V2);
        short[] v3 = data.getShortArrayExtra(ECG_V3);
        short[] v4 = data.getShortArrayExtra(ECG_V4);
        short[] v5 = data.getShortArrayExtra(ECG_V5);
        short[] v6 = data.getShortArrayExtra(ECG_V6);

        // ECG has only two question ids: one for the pulse rate and one for the graph that
        // receives every lead.
        Integer pulseRateQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("pulseRateQuestionId"));
        Integer ecgGraphQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("ecgGraphQuestionId"));
        if (listener != null) {
            listener.onSetECGResult(pulseRateQuestionId, pulseRate, ecgGraphQuestionId, lead1, lead2, lead3, avr, avl, avf, v1, v2, v3, v4, v5, v6);
        }
    }

    /**
     * Both LDL values are read separately. This class computes neither; it only forwards the
     * strings the app sent.
     */
    private void handleLipidProfileIntent(Intent data) {
        String totalCholesterol = data.getStringExtra(TOTAL_CHOLESTEROL);
        String hdl = data.getStringExtra(HDL_CHOLESTEROL);
        String triglycerides = data.getStringExtra(TRIGLYCERIDES);
        String ldlFriedewald = data.getStringExtra(LDL_FRIEDEWALD);
        String ldlIranian = data.getStringExtra(LDL_IRANIAN);

        Integer totalCholesterolQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("totalCholesterolQuestionId"));
        Integer hdlCholesterolQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("hdlCholesterolQuestionId"));
        Integer triglyceridesQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("triglyceridesQuestionId"));
        Integer ldlFriedewaldQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("ldlFriedewaldQuestionId"));
        Integer ldlIranianQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("ldlIranianQuestionId"));
        if (listener != null) {
            listener.onSetLipidProfileResult(totalCholesterolQuestionId, totalCholesterol, hdlCholesterolQuestionId, hdl, triglyceridesQuestionId,
                    triglycerides, ldlFriedewaldQuestionId, ldlFriedewald, ldlIranianQuestionId, ldlIranian);
        }
    }

    /**
     * Four strings come back, each routed to its own question. The testTypeQuestionId used at
     * launch is not read again here.
     */
    private void handleOpticalReaderIntent(Intent data) {
        String imagePath = data.getStringExtra(FILE_PATH);
        String testName = data.getStringExtra(TEST_NAME);
        String testResult = data.getStringExtra(TEST_RESULT);
        String imageName = data.getStringExtra(IMAGE_NAME);

        Integer imageQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("imageQuestionId"));
        Integer testNameQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("testNameQuestionId"));
        Integer testResultQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("testResultQuestionId"));
        Integer imageNameQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("imageNameQuestionId"));
        if (listener != null) {
            listener.onSetOpticalReaderResult(imageQuestionId, imagePath, testNameQuestionId, testName,
                    testResultQuestionId, testResult, imageNameQuestionId, imageName);
        }
    }

    /**
     * Single-value handler: one glucose string goes to the glucoseQuestionId question.
     */
    private void handleGlucometerIntent(Intent data) {
        String glucometerValue = data.getStringExtra(GLUCOMETER_VALUE);

        Integer glucoseQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("glucoseQuestionId"));
        if (listener != null) {
            listener.onSetGlucometerResult(glucoseQuestionId, glucometerValue);
        }
    }

    /**
     * Single-value handler: the heart_rate extra goes to the heartRateQuestionId question.
     */
    private void handleFetalDopplerIntent(Intent data) {
        String heartRate = data.getStringExtra(FETAL_DOPPLER_HEART_RATE);

        Integer heartRateQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("heartRateQuestionId"));
        if (listener != null) {
            listener.onSetFetalDopplerResult(heartRateQuestionId, heartRate);
        }
    }

    /**
     * Single-value handler: the Stetho_Reading string goes to the stethoscopeQuestionId question.
     */
    private void handleStethoscopeIntent(Intent data) {
        String stethoReading = data.getStringExtra(STETHO_FILE_NAME);

        Integer stethoscopeQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("stethoscopeQuestionId"));
        if (listener != null) {
            listener.onSetStethoscopeResult(stethoscopeQuestionId, stethoReading);
        }
    }

    /**
     * Treats an intent as a sensor reply when it carries any sensor_type string, whatever its
     * value. A value matching no constant still passes this check and is then ignored by
     * handleIntent.
     */
    public static boolean isIntentFromRemediNovaApp(Intent intent) {
        String sensorType = intent.getStringExtra(SENSOR_TYPE);

        return sensorType != null;
    }
}
