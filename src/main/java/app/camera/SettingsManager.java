/*
 * Keeps the app's recording, display and feature settings in one lazily built instance, filled
 * from rows of a "config" table keyed by name and written back through AppDatabase.execAsync
 * update statements. loadConfig sends each stored value through its setter, and most setters
 * replace anything outside a fixed set of tokens with a default before saving. So the first load
 * also rewrites every row it reads in normalized form. Derived getters turn the tokens into
 * numbers such as milliseconds, bytes, bit rates and thresholds. The same object also holds
 * runtime state that is never saved: list selections, speed, altitude, camera size, a Context and
 * a text-to-speech engine.
 */
package app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;
import android.util.Size;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.ixlaren.tachograph.ToolUtils.BrandUtils;
import com.ixlaren.tachograph.ToolUtils.MyApplication;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import prefs.PrefUtils;

/**
 * Most saved fields change only through a setter, which updates the field and issues the matching
 * update for that row. The public brightness and acceleration fields can also be assigned
 * directly, and that skips the write.
 */
public class SettingsManager {

    /**
     * Stays null until the first getInstance call has finished loadConfig.
     */
    private static volatile SettingsManager instance = null;
    /**
     * Created once in the constructor and handed out by getTextToSpeech.
     */
    private TextToSpeech textToSpeech;
    private String videoQuality;
    private String maxSpaceAvailable;
    /**
     * A size in whole GB, read only when maxSpaceAvailable is "other".
     */
    private int maxCustomSpaceAvailable;
    /**
     * One of "3min", "5min", "10min" or "other". With "other", the length comes from
     * maxSinglePeriodMinute and maxSinglePeriodSecond.
     */
    private String maxSinglePeriod;
    private String autoShutdownScreen;
    private String autoCollisionDetect;
    private String recordSound;

    private String showBatteryPercent;

    /**
     * Holds a mode name kept in the caller's casing, because setAppMode checks it with
     * equalsIgnoreCase.
     */
    private String appMode;

    public int getMaxSinglePeriodMinute() {
        return maxSinglePeriodMinute;
    }

    public int getMaxSinglePeriodSecond() {
        return maxSinglePeriodSecond;
    }

    /**
     * Read only through getMaxSinglePeriodMS, and only when maxSinglePeriod is "other". No range
     * is enforced here.
     */
    private int maxSinglePeriodMinute;
    private int maxSinglePeriodSecond;

    private String autoDistanceDetect;
    private String distanceSensitivity;

    private String encodeMode;

    private String smallWindow;
    private String smallWindowX;
    private String smallWindowY;

    private String isFirstOpen;
    private String isTodayFirstOpen;

    private String mapShowTraffic;

    private String showTimer;

    private String speedUnit;
    private String carSafe;

    private String autoRecord;
    private String powerSave;

    private String speedProvider;

    private String exposure;

    private String codec;
    private String electronicDog;
    private String compass;
    private String cityLimit;
    private String autoRun;
    private String focus;

    private String arMode;
    private String player;
    private Context context;
    /**
     * A runtime value set through setCameraRect. It is not saved and not loaded, so it is null
     * until someone sets it.
     */
    private Size cameraRect;

    private String wideAngle;
    private String cameraEngine;
    private String dualCamera;
    private String dayNightMode;
    private String messageBroadcast;
    private String orientation;
    private String skipAutoUpdate;
    private String tachographUsage;
    private String videoFps;
    private String bluetooth;
    private String squareSize;
    private String greenLight;
    private String noiseReduce;
    private String reverseGeocode;
    private String recordType;

    /**
     * Stored as given, with no allowed-value check. A null argument leaves the field null, but the
     * statement then holds the text null inside the quotes, because Java string concatenation
     * renders null that way.
     */
    public void setSkipAutoUpdate(String skipAutoUpdate) {
        this.skipAutoUpdate = skipAutoUpdate;
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(this.skipAutoUpdate) + "' where name='skipAutoUpdate'");
    }

    /**
     * Returns the held reference itself. Nothing here reads or saves these entries.
     */
    public Vector<Hashtable<String, Object>> getCtlConfigs() {
        return ctlConfigs;
    }

    public void setCtlConfigs(Vector<Hashtable<String, Object>> ctlConfigs) {
        this.ctlConfigs = ctlConfigs;
    }

    /**
     * A shared holder with no persistence. It stays null until setCtlConfigs is called.
     */
    private Vector<Hashtable<String, Object>> ctlConfigs;
    /**
     * The getters return these live objects, so callers can change the selection in place. The
     * setters swap in a new object rather than copying into the current one.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    // manage date selection
    private SparseBooleanArray dateSelectedPositions = new SparseBooleanArray();
    /**
     * Runtime-only and not saved. Its contents are managed entirely by callers.
     */
    private SparseArray<String> xhPositions = new SparseArray<>();
    private boolean multiSelectMode = false;
    /**
     * loadConfig fills both from the config table, and setBright and setAccelerate save them. A
     * direct assignment to either field is not saved.
     */
    public float brightness = 0, acceleration = 0;

    /**
     * Altitude and speed are live readings. loadConfig resets the speed to 0, and neither value is
     * ever saved.
     */
    private double currentAltitude;
    private int currentCarSpeed;
    /**
     * Backed by the "sp_privacy" shared-preference key through PrefUtils, not by the config table.
     */
    private boolean checkPrivacy = false;

    /**
     * Only starts the speech engine. Every setting field stays null until loadConfig runs, which
     * getInstance does before publishing the instance.
     */
    private SettingsManager() {
        initTextToSpeech();
    }

    public SparseArray<String> getXhPositions() {
        return xhPositions;
    }

    public void setXhPositions(SparseArray<String> ids) {
        this.xhPositions = ids;
    }

    public boolean getMultiSelectMode() {
        return this.multiSelectMode;
    }

    public void setMultiSelectMode(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
    }

    public SparseBooleanArray getSelectedPositions() {
        return this.selectedPositions;
    }

    public void setSelectedPositions(SparseBooleanArray selectedPositions) {
        this.selectedPositions = selectedPositions;
    }

    public SparseBooleanArray getDateSelectedPositions() {
        return this.dateSelectedPositions;
    }

    // manage date selection
    public void setDateSelectedPositions(SparseBooleanArray dateSelectedPositions) {
        this.dateSelectedPositions = dateSelectedPositions;
    }

    /**
     * The engine reports readiness later through onInit. If initialization succeeds, the language
     * is set to Locale.CHINA, and a short toast appears when that locale's data is missing or
     * unsupported. A failed initialization status is ignored without any message.
     */
    private void initTextToSpeech() {
        // TTS引擎初始化监听
        textToSpeech = new TextToSpeech(MyApplication.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.CHINA);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                        Toast.makeText(MyApplication.getContext(), "LANG_MISSING_DATA Or LANG_NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // 语调
        textToSpeech.setPitch(1);
        // 语速
        textToSpeech.setSpeechRate(1);
    }

    /**
     * The first call builds the instance and fills it from the config table while holding the
     * class lock. The volatile field makes the reference visible to other threads. The instance
     * reference is assigned after loadConfig runs.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    SettingsManager created = new SettingsManager();
                    // loadConfig runs while the class lock is held. A second thread that calls
                    // getInstance during the first load waits at the synchronized block and then
                    // gets the finished instance.
                    created.loadConfig();
                    instance = created;
                }
            }
        }
        return instance;
    }


    /**
     * This is a substring test on the stored AutoRecord text, so a trigger that is part of a longer
     * entry also matches. It throws if AutoRecord has not been loaded and is null.
     */
    public boolean autoRecordIncludes(String trigger) {
        // Example: with a stored value "ab,cd", the trigger "b" returns true, because any
        // substring matches.
        if (autoRecord.contains(trigger)) {
            return true;
        }
        return false;
    }

    /**
     * Reads each named row through AppDatabase and passes it to the matching setter. Missing or
     * unexpected values therefore become that setter's default, and every setting is written back
     * once per load. Order matters little, since derived values such as the byte limit or period
     * length are worked out when their getters are called. The speed reset and the privacy flag
     * are the only steps that don't use the config table.
     */
    public void loadConfig() {
        this.setVideoQuality(AppDatabase.getInstance().queryString("select value from config where name='VideoQuality'", "value"));
        // The custom GB size is read before the MaxSpaceAvailable token. The two are only combined
        // later, inside getMaxSpaceAvailableInByte.
        this.setMaxCustomSpaceAvailable(AppDatabase.getInstance().queryInt("select value from config where name='MaxSpaceAvailableGB'", "value"));
        this.setMaxSpaceAvailable(AppDatabase.getInstance().queryString("select value from config where name='MaxSpaceAvailable'", "value"));
        this.setMaxSinglePeriod(AppDatabase.getInstance().queryString("select value from config where name='MaxSinglePeriod'", "value"));
        this.setAutoShutdownScreen(AppDatabase.getInstance().queryString("select value from config where name='AutoShutdownScreen'", "value"));
        this.setAutoCollisionDetect(AppDatabase.getInstance().queryString("select value from config where name='AutoCollisionDetect'", "value"));
        this.setRecordSound(AppDatabase.getInstance().queryString("select value from config where name='RecordSound'", "value"));
        this.setShowBatteryPercent(AppDatabase.getInstance().queryString("select value from config where name='ShowBatteryPercent'", "value"));
        this.setAppMode(AppDatabase.getInstance().queryString("select value from config where name='AppMode'", "value"));
        this.setAutoDistanceDetect(AppDatabase.getInstance().queryString("select value from config where name='AutoDistanceDetect'", "value"));
        this.setDistanceSensitivity(AppDatabase.getInstance().queryString("select value from config where name='DistanceSensitivity'", "value"));
        this.setEncodeMode(AppDatabase.getInstance().queryString("select value from config where name='EncodeMode'", "value"));
        this.setSmallWindow(AppDatabase.getInstance().queryString("select value from config where name='SmallWindow'", "value"));
        this.setSmallWindowX(AppDatabase.getInstance().queryString("select value from config where name='SmallWindowX'", "value"));
        this.setSmallWindowY(AppDatabase.getInstance().queryString("select value from config where name='SmallWindowY'", "value"));
        this.setIsFirstOpen(AppDatabase.getInstance().queryString("select value from config where name='IsFirstOpen'", "value"));
        this.setIsTodayFirstOpen(AppDatabase.getInstance().queryString("select value from config where name='IsTodayFirstOpen'", "value"));
        this.setMapShowTraffic(AppDatabase.getInstance().queryString("select value from config where name='MapShowTraffic'", "value"));
        this.setShowTimer(AppDatabase.getInstance().queryString("select value from config where name='ShowTimer'", "value"));
        this.setSpeedUnit(AppDatabase.getInstance().queryString("select value from config where name='SpeedUnit'", "value"));
        this.setCarSafe(AppDatabase.getInstance().queryString("select value from config where name='CarSafe'", "value"));
        this.setAutoRecord(AppDatabase.getInstance().queryString("select value from config where name='AutoRecord'", "value"));
        this.setPowerSave(AppDatabase.getInstance().queryString("select value from config where name='PowerSave'", "value"));
        this.setSpeedProvider(AppDatabase.getInstance().queryString("select value from config where name='SpeedProvider'", "value"));
        this.setExposure(AppDatabase.getInstance().queryString("select value from config where name='Exposure'", "value"));
        this.setCodec(AppDatabase.getInstance().queryString("select value from config where name='Codec'", "value"));
        this.setElectronicDog(AppDatabase.getInstance().queryString("select value from config where name='EDOG'", "value"));
        this.setCompass(AppDatabase.getInstance().queryString("select value from config where name='Compass'", "value"));
        this.setAutoRun(AppDatabase.getInstance().queryString("select value from config where name='autorun'", "value"));
        this.setFocus(AppDatabase.getInstance().queryString("select value from config where name='focus'", "value"));
        this.setCityLimit(AppDatabase.getInstance().queryString("select value from config where name='CityLimit'", "value"));
        // Brightness and acceleration are read as floats, not as tokens, and the setters store
        // them without any range check.
        this.setBright(AppDatabase.getInstance().queryFloat("select value from config where name='Brightness'", "value"));
        this.setAccelerate(AppDatabase.getInstance().queryFloat("select value from config where name='Acceleration'", "value"));
        this.setARMode(AppDatabase.getInstance().queryString("select value from config where name='ARMode'", "value"));
        this.setPlayer(AppDatabase.getInstance().queryString("select value from config where name='player'", "value"));
        this.setWideAngle(AppDatabase.getInstance().queryString("select value from config where name='wideAngle'", "value"));
        this.setGreenLight(AppDatabase.getInstance().queryString("select value from config where name='greenlight'", "value"));
        this.setCameraEngine(AppDatabase.getInstance().queryString("select value from config where name='cameraEngine'", "value"));
        this.setDualCamera(AppDatabase.getInstance().queryString("select value from config where name='dualcamera'", "value"));
        this.setDayNight(AppDatabase.getInstance().queryString("select value from config where name='daynight'", "value"));
        this.setMessageBroadcast(AppDatabase.getInstance().queryString("select value from config where name='message'", "value"));
        this.setOrientation(AppDatabase.getInstance().queryString("select value from config where name='orientation'", "value"));
        // The speed is never saved, so each load starts at 0. getCurrentCarSpeedText shows an
        // empty string until a real reading arrives.
        this.setCurrentCarSpeed(0);
        this.setMaxSinglePeriodMinute(AppDatabase.getInstance().queryInt("select value from config where name='MaxSinglePeriodMinute'", "value"));
        this.setMaxSinglePeriodSecond(AppDatabase.getInstance().queryInt("select value from config where name='MaxSinglePeriodSecond'", "value"));
        this.setSkipAutoUpdate(AppDatabase.getInstance().queryString("select value from config where name='skipAutoUpdate'", "value"));
        this.setTachographUsage(AppDatabase.getInstance().queryString("select value from config where name='usage'", "value"));
        this.setVideoFps(AppDatabase.getInstance().queryString("select value from config where name='fps'", "value"));
        // The privacy flag comes from shared preferences, with false as the default.
        // setCheckPrivacy then writes it back under the same key.
        this.setCheckPrivacy((Boolean) PrefUtils.get(MyApplication.getContext(), "sp_privacy", false));
        this.setBluetooth(AppDatabase.getInstance().queryString("select value from config where name='bluetooth'", "value"));
        this.setSquareSize(AppDatabase.getInstance().queryString("select value from config where name='squaresize'", "value"));
        this.setNoiseReduce(AppDatabase.getInstance().queryString("select value from config where name='noiseReduce'", "value"));
        this.setReverseGeocode(AppDatabase.getInstance().queryString("select value from config where name='reverseGeocode'", "value"));
        this.setRecordType(AppDatabase.getInstance().queryString("select value from config where name='recordType'", "value"));
    }

    public String getARMode() {
        return arMode;
    }

    public float getAccelerate() {
        return acceleration;
    }

    public String getAppMode() {
        return appMode;
    }

    public String getAutoCollisionDetect() {
        return autoCollisionDetect;
    }

    public String getAutoDistanceDetect() {
        return autoDistanceDetect;
    }

    public String getAutoRecord() {
        return autoRecord;
    }

    public String getAutoRun() {
        return autoRun;
    }

    /**
     * When BrandUtils' device check matches, this always reports "no" whatever was stored, and the
     * stored field itself is left unchanged. getAutoShutdownScreenInteger goes through this
     * getter, so the override also applies there.
     */
    public String getAutoShutdownScreen() {
        if (BrandUtils.isOppoDevice())
            return "no";
        else
            return autoShutdownScreen;
    }

    /**
     * Converts the token to milliseconds, so "3min" becomes 3 * 60 * 1000 = 180000. "no" and any
     * unrecognized value both give Integer.MAX_VALUE, the largest timeout an int can hold.
     */
    public int getAutoShutdownScreenInteger() {
        if ("no".equals(getAutoShutdownScreen())) {
            return Integer.MAX_VALUE;
        } else if ("1min".equals(getAutoShutdownScreen())) {
            return 1 * 60 * 1000;
        } else if ("3min".equals(getAutoShutdownScreen())) {
            return 3 * 60 * 1000;
        } else if ("5min".equals(getAutoShutdownScreen())) {
            return 5 * 60 * 1000;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Picks a base rate from the resolution that getVideoQualityRect reports. For example,
     * "highdefinition" gives 1920x1080, which maps to 5,000,000. Every rectangle that method
     * returns matches one of the branches below.
     */
    public int getBitRate() {

        Rect rect = getVideoQualityRect();
        int bitRate = 2000000;

        if (rect.width() == 640 && rect.height() == 480) {
            bitRate = 2000000;
        } else if (rect.width() == 1024 && rect.height() == 768) {
            bitRate = 3000000;
        } else if (rect.width() == 1280 && rect.height() == 720) {
            bitRate = 4000000;
        } else if (rect.width() == 1920 && rect.height() == 1080) {
            bitRate = 5000000;
        } else if (rect.width() == 2560 && rect.height() == 1440) {
            bitRate = 6000000;
        } else if (rect.width() == 4096 && rect.height() == 2160) {
            bitRate = 8000000;
        }

        // H.265 uses half the bit rate
        if ("H265".equalsIgnoreCase(getInstance().getCodec()))
            bitRate = bitRate / 2;

        return bitRate;
    }

    public String getBluetooth() {
        return bluetooth;
    }

    public float getBright() {
        return brightness;
    }

    public String getCameraEngine() {
        return cameraEngine;
    }

    public Size getCameraRect() {
        return cameraRect;
    }

    public String getCarSafe() {
        return carSafe;
    }

    public boolean getCheckPrivacy() {
        return checkPrivacy;
    }

    public String getCityLimit() {
        return cityLimit;
    }

    public String getCodec() {
        return codec;
    }

    public String getCompass() {
        return this.compass;
    }

    public Context getContext() {
        return this.context;
    }

    public double getCurrentAltitude() {
        return currentAltitude;
    }

    public int getCurrentCarSpeed() {
        return currentCarSpeed;
    }

    /**
     * Returns an empty string when speed is 0, the speed provider is "false", or the unit is
     * neither "km" nor "mi". With unit "mi" the km/h value is converted: 100 gives "62mph".
     */
    public String getCurrentCarSpeedText() {

        // A speed of 0 is treated as "no reading" and hides the text, whatever unit is set.
        if (getCurrentCarSpeed() == 0)
            return "";

        if ("false".equals(getInstance().getSpeedProvider()))
            return "";

        if ("km".equals(getSpeedUnit()))
            return getCurrentCarSpeed() + "Km/h";
        else if ("mi".equals(getSpeedUnit()))
            return (int) (getCurrentCarSpeed() * 0.6213712f) + "mph";
        else
            return "";
    }

    /**
     * A lower threshold goes with higher sensitivity. "high", null and any other value keep 0.5,
     * "mid" gives 0.65 and "low" gives 0.8.
     */
    public float getDangerProbThreshold() {
        float threshold = 0.5f;
        if ("mid".equals(distanceSensitivity)) threshold = 0.65f;
        else if ("low".equals(distanceSensitivity)) threshold = 0.8f;
        return threshold;
    }

    public String getDayNightMode() {
        return dayNightMode;
    }

    public String getDistanceSensitivity() {
        return distanceSensitivity;
    }

    public String getDualCamera() {
        return dualCamera;
    }

    public String getElectronicDog() {
        return this.electronicDog;
    }

    public String getEncodeMode() {
        return encodeMode;
    }

    public String getExposure() {
        return this.exposure;
    }

    public String getFocus() {
        return focus;
    }

    public String getGreenLight() {
        return greenLight;
    }

    public String getIsFirstOpen() {
        return isFirstOpen;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getIsTodayFirstOpen() {
        return isTodayFirstOpen;
    }

    public String getMapShowTraffic() {
        return mapShowTraffic;
    }

    public int getMaxCustomSpaceAvailable() {
        return maxCustomSpaceAvailable;
    }

    public String getMaxSinglePeriod() {
        return maxSinglePeriod;
    }

    /**
     * The fixed tokens map straight to minutes. Anything unrecognized falls back to 3 minutes, the
     * same default that setMaxSinglePeriod applies.
     */
    public int getMaxSinglePeriodMS() {
        if ("3min".equals(maxSinglePeriod)) {
            return 3 * 60 * 1000;
        } else if ("5min".equals(maxSinglePeriod)) {
            return 5 * 60 * 1000;
        } else if ("10min".equals(maxSinglePeriod)) {
            return 10 * 60 * 1000;
        } else if ("other".equals(maxSinglePeriod)) {
            // Worked example: 2 minutes and 30 seconds gives (120 + 30) * 1000 = 150000. Seconds
            // are not capped at 59, so 1 minute and 90 seconds also gives 150000. The int product
            // overflows once minute * 60 + second is above 2147483, about 35791 minutes.
            return (getInstance().getMaxSinglePeriodMinute() * 60 + getInstance().getMaxSinglePeriodSecond()) * 1000;
        } else {
            return 3 * 60 * 1000;
        }
    }

    public String getMaxSpaceAvailable() {
        return maxSpaceAvailable;
    }

    /**
     * Uses decimal units, so "1GB" is 1,000,000,000 bytes. An unrecognized token falls back to the
     * 500MB constant, which matches setMaxSpaceAvailable's default.
     */
    public BigInteger getMaxSpaceAvailableInByte() {
        if ("500MB".equals(maxSpaceAvailable)) {
            return SPACE_500MB;
        } else if ("1GB".equals(maxSpaceAvailable)) {
            return SPACE_1GB;
        } else if ("2GB".equals(maxSpaceAvailable)) {
            return SPACE_2GB;
        } else if ("4GB".equals(maxSpaceAvailable)) {
            return SPACE_4GB;
        } else if ("8GB".equals(maxSpaceAvailable)) {
            return SPACE_8GB;
        } else if ("16GB".equals(maxSpaceAvailable)) {
            return SPACE_16GB;
        } else if ("64GB".equals(maxSpaceAvailable)) {
            return SPACE_64GB;
        } else if ("other".equals(maxSpaceAvailable)) {
            // custom size is stored in GB
            return new BigInteger(getMaxCustomSpaceAvailable() + "000000000");
        } else {
            return SPACE_500MB;
        }
    }

    public String getMessageBroadcast() {
        return messageBroadcast;
    }

    public String getNoiseReduce() {
        return noiseReduce;
    }

    public String getPlayer() {
        return player;
    }

    public String getPowerSave() {
        return powerSave;
    }

    public String getRecordSound() {
        return recordSound;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getReverseGeocode() {
        return reverseGeocode;
    }

    public String getShowBatteryPercent() {
        return showBatteryPercent;
    }

    public String getShowTimer() {
        return showTimer;
    }

    public String getSkipAutoUpdate() {
        return skipAutoUpdate;
    }

    public String getSmallWindow() {
        return smallWindow;
    }

    public String getSmallWindowX() {
        return smallWindowX;
    }

    public String getSmallWindowY() {
        return smallWindowY;
    }

    public String getSpeedProvider() {
        return this.speedProvider;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public String getSquareSize() {
        return squareSize;
    }

    public String getTachographUsage() {
        return tachographUsage;
    }

    public TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    public String getVideoFps() {
        return videoFps;
    }

    // video quality configuration
    public String getVideoQuality() {
        return videoQuality;
    }

    /**
     * Builds a new Rect on each call. Unrecognized tokens give 1280x720, the same size as "good",
     * which is setVideoQuality's default.
     */
    public Rect getVideoQualityRect() {
        if ("4k".equals(videoQuality)) return new Rect(0, 0, 4096, 2160);
        else if ("2k".equals(videoQuality)) return new Rect(0, 0, 2560, 1440);
        else if ("highdefinition".equals(videoQuality)) return new Rect(0, 0, 1920, 1080);
        else if ("good".equals(videoQuality)) return new Rect(0, 0, 1280, 720);
        else if ("middle".equals(videoQuality)) return new Rect(0, 0, 1024, 768);
        else if ("bad".equals(videoQuality)) return new Rect(0, 0, 640, 480);
        return new Rect(0, 0, 1280, 720);
    }

    public String getWideAngle() {
        return wideAngle;
    }

    /**
     * Only "true" or "false" is kept, and anything else becomes "false". This setter sets the
     * field first and then saves the field, so the saved row and the field always match.
     */
    public void setARMode(String arMode) {
        if (!"false".equals(arMode) && !"true".equals(arMode))
            this.arMode = "false";
        else
            this.arMode = arMode;
        AppDatabase.getInstance().execAsync("update config set value='" + this.arMode + "' where name='ARMode'");
    }

    /**
     * The float is written using Java's string form, so 1.5f is saved as '1.5'. No range check is
     * made.
     */
    public void setAccelerate(float acceleration) {
        AppDatabase.getInstance().execAsync("update config set value='" + acceleration + "' where name='Acceleration'");
        this.acceleration = acceleration;
    }

    /**
     * Checks the five mode names without regard to case and keeps the caller's spelling. So
     * "Navigator" is saved as "Navigator", and anything else becomes "tachograph".
     */
    public void setAppMode(String appMode) {
        if (!"tachograph".equalsIgnoreCase(appMode) && !"navigator".equalsIgnoreCase(appMode)
                && !"carplay".equalsIgnoreCase(appMode) && !"mediaCentre".equalsIgnoreCase(appMode) && !"ar".equalsIgnoreCase(appMode))
            appMode = "tachograph";

        AppDatabase.getInstance().execAsync("update config set value='" + appMode + "' where name='AppMode'");
        this.appMode = appMode;
    }

    /**
     * Unlike most true/false flags here, an invalid or missing value turns collision detection on
     * ("true").
     */
    public void setAutoCollisionDetect(String autoCollisionDetect) {
        if (!"false".equals(autoCollisionDetect) && !"true".equals(autoCollisionDetect))
            autoCollisionDetect = "true";
        AppDatabase.getInstance().execAsync("update config set value='" + autoCollisionDetect + "' where name='AutoCollisionDetect'");
        this.autoCollisionDetect = autoCollisionDetect;
    }

    /**
     * An invalid or missing value turns distance detection off ("false").
     */
    public void setAutoDistanceDetect(String autoDistanceDetect) {
        if (!"false".equals(autoDistanceDetect) && !"true".equals(autoDistanceDetect))
            autoDistanceDetect = "false";
        AppDatabase.getInstance().execAsync("update config set value='" + autoDistanceDetect + "' where name='AutoDistanceDetect'");
        this.autoDistanceDetect = autoDistanceDetect;
    }

    /**
     * Stored as given, apart from quote doubling in the statement. autoRecordIncludes does
     * substring matching against this text.
     */
    public void setAutoRecord(String autoRecord) {
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(autoRecord) + "' where name='AutoRecord'");
        this.autoRecord = autoRecord;
    }

    /**
     * Only an exact "true" or "false" is accepted, and anything else becomes "false".
     */
    public void setAutoRun(String autoRun) {
        if (!"false".equals(autoRun) && !"true".equals(autoRun))
            this.autoRun = "false";
        else
            this.autoRun = autoRun;
        AppDatabase.getInstance().execAsync("update config set value='" + this.autoRun + "' where name='autorun'");
    }

    /**
     * Accepts "no", "1min", "3min" or "5min", with "1min" as the fallback. The getter can still
     * report "no" on devices that BrandUtils' check matches.
     */
    public void setAutoShutdownScreen(String autoShutdownScreen) {
        if (!"no".equals(autoShutdownScreen) && !"1min".equals(autoShutdownScreen)
                && !"3min".equals(autoShutdownScreen) && !"5min".equals(autoShutdownScreen))
            autoShutdownScreen = "1min";
        AppDatabase.getInstance().execAsync("update config set value='" + autoShutdownScreen + "' where name='AutoShutdownScreen'");
        this.autoShutdownScreen = autoShutdownScreen;
    }

    /**
     * Stored as given, with no allowed-value check, and only single quotes are doubled in the
     * statement.
     */
    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(bluetooth) + "' where name='bluetooth'");
    }

    public void setBright(float brightness) {
        AppDatabase.getInstance().execAsync("update config set value='" + brightness + "' where name='Brightness'");
        this.brightness = brightness;
    }

    /**
     * Accepts "camera1" or "camera2" with exact case. Anything else becomes "camera1".
     */
    public void setCameraEngine(String cameraEngine) {
        if (!"camera1".equals(cameraEngine) && !"camera2".equals(cameraEngine))
            this.cameraEngine = "camera1";
        else
            this.cameraEngine = cameraEngine;
        AppDatabase.getInstance().execAsync("update config set value='" + this.cameraEngine + "' where name='cameraEngine'");
    }

    /**
     * Runtime-only and not saved.
     */
    public void setCameraRect(Size cameraRect) {
        this.cameraRect = cameraRect;
    }

    public void setCarSafe(String carSafe) {
        if (!"false".equals(carSafe) && !"true".equals(carSafe))
            carSafe = "false";
        AppDatabase.getInstance().execAsync("update config set value='" + carSafe + "' where name='CarSafe'");
        this.carSafe = carSafe;
    }

    /**
     * Writes the flag to shared preferences under the key that loadConfig reads, and then updates
     * the field.
     */
    public void setCheckPrivacy(boolean checkPrivacy) {
        PrefUtils.put(MyApplication.getContext(), "sp_privacy", checkPrivacy);
        this.checkPrivacy = checkPrivacy;
    }

    /**
     * An invalid or missing value turns the city limit on ("true").
     */
    public void setCityLimit(String cityLimit) {
        if (!"false".equals(cityLimit) && !"true".equals(cityLimit))
            this.cityLimit = "true";
        else
            this.cityLimit = cityLimit;
        AppDatabase.getInstance().execAsync("update config set value='" + this.cityLimit + "' where name='CityLimit'");
    }

    /**
     * The check is case-sensitive, so "h265" is replaced with "H264". The stored codec decides
     * whether getBitRate halves its rate.
     */
    public void setCodec(String codec) {
        if (!"H264".equals(codec) && !"H265".equals(codec))
            codec = "H264";

        this.codec = codec;
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(this.codec) + "' where name='Codec'");
    }

    /**
     * Accepts a third value, "auto", besides "true" and "false". Anything else becomes "false".
     */
    public void setCompass(String compass) {
        if (!"false".equals(compass) && !"true".equals(compass) && !"auto".equals(compass))
            this.compass = "false";
        else
            this.compass = compass;
        AppDatabase.getInstance().execAsync("update config set value='" + this.compass + "' where name='Compass'");
    }

    /**
     * Runtime-only and not set by loadConfig, so getContext returns null until this is called.
     */
    public void setContext(Context mContext) {
        this.context = mContext;
    }

    public void setCurrentAltitude(double currentAltitude) {
        this.currentAltitude = currentAltitude;
    }

    /**
     * getCurrentCarSpeedText treats this value as km/h.
     */
    public void setCurrentCarSpeed(int currentCarSpeed) {
        this.currentCarSpeed = currentCarSpeed;
    }

    /**
     * The check ignores case and keeps the caller's spelling, so "Night" is stored as "Night".
     * Unknown values become "day".
     */
    public void setDayNight(String dayNightMode) {
        if (!"day".equalsIgnoreCase(dayNightMode) && !"night".equalsIgnoreCase(dayNightMode) && !"auto".equalsIgnoreCase(dayNightMode))
            this.dayNightMode = "day";
        else
            this.dayNightMode = dayNightMode;
        AppDatabase.getInstance().execAsync("update config set value='" + this.dayNightMode + "' where name='daynight'");
    }

    /**
     * The fallback is "high", which getDangerProbThreshold turns into its lowest threshold, 0.5.
     */
    public void setDistanceSensitivity(String distanceSensitivity) {
        if (!"high".equals(distanceSensitivity) && !"mid".equals(distanceSensitivity) && !"low".equals(distanceSensitivity))
            distanceSensitivity = "high";
        AppDatabase.getInstance().execAsync("update config set value='" + distanceSensitivity + "' where name='DistanceSensitivity'");
        this.distanceSensitivity = distanceSensitivity;
    }

    /**
     * The check ignores case and keeps the caller's spelling, so "TRUE" is saved as "TRUE".
     * Anything else becomes "false".
     */
    public void setDualCamera(String dualCamera) {
        if (!"false".equalsIgnoreCase(dualCamera) && !"true".equalsIgnoreCase(dualCamera))
            this.dualCamera = "false";
        else
            this.dualCamera = dualCamera;
        AppDatabase.getInstance().execAsync("update config set value='" + this.dualCamera + "' where name='dualcamera'");
    }

    public void setElectronicDog(String electronicDog) {
        if (!"false".equals(electronicDog) && !"true".equals(electronicDog))
            this.electronicDog = "false";
        else
            this.electronicDog = electronicDog;
        AppDatabase.getInstance().execAsync("update config set value='" + this.electronicDog + "' where name='EDOG'");
    }

    /**
     * Accepts "software" or "hardware", and anything else becomes "hardware".
     */
    public void setEncodeMode(String encodeMode) {
        if (!"software".equals(encodeMode) && !"hardware".equals(encodeMode))
            encodeMode = "hardware";
        AppDatabase.getInstance().execAsync("update config set value='" + encodeMode + "' where name='EncodeMode'");
        this.encodeMode = encodeMode;
    }

    /**
     * An invalid or missing value turns exposure on ("true").
     */
    public void setExposure(String exposure) {
        if (!"false".equals(exposure) && !"true".equals(exposure))
            exposure = "true";
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(exposure) + "' where name='Exposure'");
        this.exposure = exposure;
    }

    /**
     * Accepts four focus modes, and anything else becomes "continuous".
     */
    public void setFocus(String focus) {
        if (!"auto".equals(focus) && !"manual".equals(focus) && !"infinity".equals(focus) && !"continuous".equals(focus))
            this.focus = "continuous";
        else
            this.focus = focus;
        AppDatabase.getInstance().execAsync("update config set value='" + this.focus + "' where name='focus'");
    }

    public void setGreenLight(String greenLight) {
        if (!"false".equals(greenLight) && !"true".equals(greenLight))
            this.greenLight = "false";
        else
            this.greenLight = greenLight;
        AppDatabase.getInstance().execAsync("update config set value='" + this.greenLight + "' where name='greenlight'");
    }

    /**
     * A missing or invalid value becomes "false".
     */
    public void setIsFirstOpen(String isFirstOpen) {
        if (!"false".equals(isFirstOpen) && !"true".equals(isFirstOpen))
            isFirstOpen = "false";
        AppDatabase.getInstance().execAsync("update config set value='" + isFirstOpen + "' where name='IsFirstOpen'");
        this.isFirstOpen = isFirstOpen;
    }

    /**
     * The argument is used directly in equalsIgnoreCase, so it must not be null or a
     * NullPointerException is thrown before anything is saved. Accepted values keep their casing,
     * and anything else becomes "landscape".
     */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
        if (!orientation.equalsIgnoreCase("landscape") && !orientation.equalsIgnoreCase("portrait")
                && !orientation.equalsIgnoreCase("auto"))
            this.orientation = "landscape";
        AppDatabase.getInstance().execAsync("update config set value='" + this.orientation + "' where name='orientation'");
    }

    public void setIsTodayFirstOpen(String isTodayFirstOpen) {
        if (!"false".equals(isTodayFirstOpen) && !"true".equals(isTodayFirstOpen))
            isTodayFirstOpen = "false";
        AppDatabase.getInstance().execAsync("update config set value='" + isTodayFirstOpen + "' where name='IsTodayFirstOpen'");
        this.isTodayFirstOpen = isTodayFirstOpen;
    }

    public void setMapShowTraffic(String mapShowTraffic) {
        if (!"false".equals(mapShowTraffic) && !"true".equals(mapShowTraffic))
            mapShowTraffic = "false";
        AppDatabase.getInstance().execAsync("update config set value='" + mapShowTraffic + "' where name='MapShowTraffic'");
        this.mapShowTraffic = mapShowTraffic;
    }

    /**
     * No range check is made. The value is a GB count that getMaxSpaceAvailableInByte scales only
     * when the token is "other".
     */
    public void setMaxCustomSpaceAvailable(int maxCustomSpaceAvailable_gb) {
        AppDatabase.getInstance().execAsync("update config set value='" + maxCustomSpaceAvailable_gb + "' where name='MaxSpaceAvailableGB'");
        this.maxCustomSpaceAvailable = maxCustomSpaceAvailable_gb;
    }

    /**
     * Anything other than the four tokens becomes "3min". Choosing "other" makes the minute and
     * second fields decide the length.
     */
    public void setMaxSinglePeriod(String maxSinglePeriod) {
        if (!"3min".equals(maxSinglePeriod) && !"5min".equals(maxSinglePeriod) && !"10min".equals(maxSinglePeriod) && !"other".equals(maxSinglePeriod))
            maxSinglePeriod = "3min";
        AppDatabase.getInstance().execAsync("update config set value='" + maxSinglePeriod + "' where name='MaxSinglePeriod'");
        this.maxSinglePeriod = maxSinglePeriod;
    }

    /**
     * The minute and second values are saved as plain ints with no bounds. They take effect only
     * when maxSinglePeriod is "other".
     */
    public void setMaxSinglePeriodMinute(int maxSinglePeriodMinute) {
        AppDatabase.getInstance().execAsync("update config set value='" + maxSinglePeriodMinute + "' where name='MaxSinglePeriodMinute'");
        this.maxSinglePeriodMinute = maxSinglePeriodMinute;
    }

    public void setMaxSinglePeriodSecond(int maxSinglePeriodSecond) {
        AppDatabase.getInstance().execAsync("update config set value='" + maxSinglePeriodSecond + "' where name='MaxSinglePeriodSecond'");
        this.maxSinglePeriodSecond = maxSinglePeriodSecond;
    }

    /**
     * Only the seven listed sizes and "other" are kept, so an unlisted size such as "32GB" becomes
     * "500MB".
     */
    public void setMaxSpaceAvailable(String maxSpaceAvailable) {
        if (!"500MB".equals(maxSpaceAvailable) && !"1GB".equals(maxSpaceAvailable) && !"2GB".equals(maxSpaceAvailable) && !"4GB".equals(maxSpaceAvailable)
                && !"8GB".equals(maxSpaceAvailable) && !"16GB".equals(maxSpaceAvailable) && !"64GB".equals(maxSpaceAvailable) && !"other".equals(maxSpaceAvailable))
            maxSpaceAvailable = "500MB";
        AppDatabase.getInstance().execAsync("update config set value='" + maxSpaceAvailable + "' where name='MaxSpaceAvailable'");
        this.maxSpaceAvailable = maxSpaceAvailable;
    }

    /**
     * The check ignores case and keeps the caller's spelling. Unknown values become "false".
     */
    public void setMessageBroadcast(String messageBroadcast) {
        if (!"true".equalsIgnoreCase(messageBroadcast) && !"false".equalsIgnoreCase(messageBroadcast))
            this.messageBroadcast = "false";
        else
            this.messageBroadcast = messageBroadcast;
        AppDatabase.getInstance().execAsync("update config set value='" + this.messageBroadcast + "' where name='message'");
    }

    /**
     * The raw argument is stored first and then replaced if it isn't "true" or "false" in any
     * casing, so only a valid value or "false" is saved.
     */
    public void setNoiseReduce(String noiseReduce) {
        this.noiseReduce = noiseReduce;

        if (!"true".equalsIgnoreCase(noiseReduce) && !"false".equalsIgnoreCase(noiseReduce))
            this.noiseReduce = "false";

        AppDatabase.getInstance().execAsync("update config set value='" + this.noiseReduce + "' where name='noiseReduce'");
    }

    /**
     * Accepts three player names with exact case. Anything else falls back to the second name in
     * the check.
     */
    public void setPlayer(String player) {
        if (!"android".equals(player) && !"ffmpeg".equals(player) && !"exo".equals(player))
            this.player = "ffmpeg";
        else
            this.player = player;
        AppDatabase.getInstance().execAsync("update config set value='" + this.player + "' where name='player'");
    }

    public void setPowerSave(String powerSave) {
        if (!"false".equals(powerSave) && !"true".equals(powerSave))
            powerSave = "false";
        AppDatabase.getInstance().execAsync("update config set value='" + powerSave + "' where name='PowerSave'");
        this.powerSave = powerSave;
    }

    /**
     * Sound recording defaults to on ("true") when the value is missing or invalid. The
     * battery-percent and timer setters below use the same rule.
     */
    public void setRecordSound(String recordSound) {
        if (!"false".equals(recordSound) && !"true".equals(recordSound))
            recordSound = "true";
        AppDatabase.getInstance().execAsync("update config set value='" + recordSound + "' where name='RecordSound'");
        this.recordSound = recordSound;
    }

    public void setShowBatteryPercent(String showBatteryPercent) {
        if (!"false".equals(showBatteryPercent) && !"true".equals(showBatteryPercent))
            showBatteryPercent = "true";
        AppDatabase.getInstance().execAsync("update config set value='" + showBatteryPercent + "' where name='ShowBatteryPercent'");
        this.showBatteryPercent = showBatteryPercent;
    }

    public void setShowTimer(String showTimer) {
        if (!"false".equals(showTimer) && !"true".equals(showTimer))
            showTimer = "true";
        AppDatabase.getInstance().execAsync("update config set value='" + showTimer + "' where name='ShowTimer'");
        this.showTimer = showTimer;
    }

    // small window
    public void setSmallWindow(String smallWindow) {
        if (!"false".equals(smallWindow) && !"true".equals(smallWindow))
            smallWindow = "true";
        AppDatabase.getInstance().execAsync("update config set value='" + smallWindow + "' where name='SmallWindow'");
        this.smallWindow = smallWindow;
    }

    /**
     * The value is only checked for being a parseable int and is saved as the original string, so
     * "+5" is kept as "+5". Blank, padded or null input fails to parse and becomes "20".
     */
    public void setSmallWindowX(String smallWindowX) {
        try {
            Integer.parseInt(smallWindowX);
        } catch (NumberFormatException e) {
            smallWindowX = "20";
        }
        AppDatabase.getInstance().execAsync("update config set value='" + smallWindowX + "' where name='SmallWindowX'");
        this.smallWindowX = smallWindowX;
    }

    /**
     * Works like setSmallWindowX, but unparseable or null input becomes "0".
     */
    public void setSmallWindowY(String smallWindowY) {
        try {
            Integer.parseInt(smallWindowY);
        } catch (NumberFormatException e) {
            smallWindowY = "0";
        }
        AppDatabase.getInstance().execAsync("update config set value='" + smallWindowY + "' where name='SmallWindowY'");
        this.smallWindowY = smallWindowY;
    }

    /**
     * Accepts "false" or one of two provider names. Anything else becomes "false", which makes
     * getCurrentCarSpeedText return an empty string.
     */
    public void setSpeedProvider(String speedProvider) {

        if (!"false".equals(speedProvider) && !"google".equals(speedProvider) && !"amap".equals(speedProvider))
            speedProvider = "false";

        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(speedProvider) + "' where name='SpeedProvider'");
        this.speedProvider = speedProvider;
    }

    /**
     * Only "km" or "mi" is kept, and anything else becomes "km". getCurrentCarSpeedText converts
     * to mph only for "mi".
     */
    public void setSpeedUnit(String speedUnit) {

        if (!"km".equals(speedUnit) && !"mi".equals(speedUnit))
            speedUnit = "km";

        AppDatabase.getInstance().execAsync("update config set value='" + speedUnit + "' where name='SpeedUnit'");
        this.speedUnit = speedUnit;
    }

    /**
     * Stored as given, with no allowed-value check. The same is true of the usage and fps setters
     * below.
     */
    public void setSquareSize(String squareSize) {
        this.squareSize = squareSize;
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(this.squareSize) + "' where name='squaresize'");
    }

    public void setTachographUsage(String tachographUsage) {
        this.tachographUsage = tachographUsage;
        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(this.tachographUsage) + "' where name='usage'");
    }

    public void setVideoFps(String videoFps) {
        this.videoFps = videoFps;

        AppDatabase.getInstance().execAsync("update config set value='" + escapeSql(this.videoFps) + "' where name='fps'");
    }

    // video quality configuration
    public void setVideoQuality(String videoQuality) {
        // Unknown tokens become "good", which getVideoQualityRect turns into 1280x720 and
        // getBitRate turns into 4,000,000.
        if (!"4k".equals(videoQuality) && !"2k".equals(videoQuality) && !"highdefinition".equals(videoQuality)
                && !"good".equals(videoQuality) && !"middle".equals(videoQuality) && !"bad".equals(videoQuality))
            videoQuality = "good";
        AppDatabase.getInstance().execAsync("update config set value='" + videoQuality + "' where name='VideoQuality'");
        this.videoQuality = videoQuality;
    }

    /**
     * Anything other than "true" or "false" with exact case becomes "false".
     */
    public void setWideAngle(String wideAngle) {
        if (!"false".equals(wideAngle) && !"true".equals(wideAngle))
            this.wideAngle = "false";
        else
            this.wideAngle = wideAngle;
        AppDatabase.getInstance().execAsync("update config set value='" + this.wideAngle + "' where name='wideAngle'");
    }

    /**
     * The check ignores case, matches five provider names and keeps the caller's spelling.
     * Anything else falls back to the first name in the check.
     */
    public void setReverseGeocode(String provider) {
        this.reverseGeocode = provider;
        if (!"amap".equalsIgnoreCase(provider) && !"baidu".equalsIgnoreCase(provider) && !"tencent".equalsIgnoreCase(provider)
           && !"osm".equalsIgnoreCase(provider) && !"google".equalsIgnoreCase(provider))
            this.reverseGeocode = "amap";
        AppDatabase.getInstance().execAsync("update config set value='" + this.reverseGeocode + "' where name='reverseGeocode'");
    }

    /**
     * Accepts "video" or "photo" in any casing. Anything else, including null, becomes "video".
     */
    public void setRecordType(String recordType) {
        this.recordType = recordType;
        if (!"video".equalsIgnoreCase(recordType) && !"photo".equalsIgnoreCase(recordType))
            this.recordType = "video";
        AppDatabase.getInstance().execAsync("update config set value='" + this.recordType + "' where name='recordType'");
    }

    // doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(String value) {
        // Example: "it's" becomes "it''s". A null value is returned as null, and when concatenated
        // it appears as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The fixed sizes getMaxSpaceAvailableInByte returns.
     */
    public static final BigInteger SPACE_500MB = new BigInteger("500000000");
    /**
     * Decimal sizes: 1GB is 10^9 bytes, not 2^30. BigInteger is used because values from 4GB
     * upward are beyond the int range.
     */
    public static final BigInteger SPACE_1GB = new BigInteger("1000000000");
    public static final BigInteger SPACE_2GB = new BigInteger("2000000000");
    public static final BigInteger SPACE_4GB = new BigInteger("4000000000");
    public static final BigInteger SPACE_8GB = new BigInteger("8000000000");
    public static final BigInteger SPACE_16GB = new BigInteger("16000000000");
    public static final BigInteger SPACE_64GB = new BigInteger("64000000000");
}
