/*
 * Keeps one shared SQLite connection holding a config table of named settings plus the files,
 * spots, location, recordui and favorite tables, and wraps it in small query and write helpers.
 * getInstance builds the single instance and runs initDatabase, which opens the file, creates the
 * tables, fills in any missing config defaults and adds extra columns and indexes. Every query
 * method and both async exec methods first check that the connection is open and call initDatabase
 * again if it is not, so close() does not end use of the object. Reads run on the calling thread
 * and return a sentinel or an empty result when nothing matches; the async methods write on new
 * threads and report nothing back.
 */
package app.camera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.RequiresApi;

import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class AppDatabase {
    /**
     * Volatile so that a thread which reads a non-null value in getInstance without taking the
     * lock also sees the connection that initDatabase opened before the instance was published.
     */
    private static volatile AppDatabase instance;
    /**
     * The one connection used by all callers and by the background threads of execAsync and
     * execBatchAsync; only initDatabase assigns it, and only when it is null or closed.
     */
    private SQLiteDatabase db;
    /**
     * Threads handed out by createThread, guarded by the list's own monitor rather than the
     * instance lock.
     */
    private final List<Thread> threads;

    /**
     * Private so that instances come only from getInstance; db stays null until initDatabase runs.
     */
    private AppDatabase(){
        threads = new ArrayList<Thread>();
    }
    private Thread createThread(Runnable runnable, String name) {
        // Every thread started by the async methods is recorded here until a later call finds it
        // finished. The list's lock guards it because callers may be on different threads.
        Thread t = new Thread(runnable,name);
        synchronized (threads) {
            // Pruning on each add keeps the list from growing with every async call: only threads
            // not yet finished remain, plus the new one.
            threads.removeIf(x -> x.getState() == Thread.State.TERMINATED);
            threads.add(t);
        }
        // The thread is returned unstarted; the async methods call start() themselves.
        return t;
    }

    /**
     * The first call creates the instance and opens the database under the class lock, and only
     * then publishes it. Later calls skip the lock once the volatile field is set.
     */
    public static AppDatabase getInstance(){
        if(instance==null){
            synchronized (AppDatabase.class){
                if(instance==null){
                    AppDatabase created = new AppDatabase();
                    // If initDatabase throws here, instance is never assigned, so the next
                    // getInstance call builds a new instance and tries again.
                    created.initDatabase();
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Closes the connection for every holder of the singleton; a later query or exec call reopens
     * it through initDatabase, while getDb keeps returning the closed object until that happens.
     */
    public void close(){
        db.close();
    }

    /**
     * Rewrites the recordui table with three default elements, ctlDate, ctlTime and ctlSpeedNum,
     * but only while the IsFirstOpen setting reads anything other than "false", compared without
     * regard to case; this method does not change that setting.
     */
    public void seedRecordUi() {
        if(SettingsManager.getInstance().getIsFirstOpen().equalsIgnoreCase("false")){
            return ;
        }
        try{
            // Deleting first means a repeated call leaves exactly these three rows rather than
            // adding copies.
            db.execSQL("delete from recordui");
            // xh is given as text such as '1', but the column is declared integer, so SQLite's
            // type affinity stores the integer 1. The three rows share y 31.0, size 350 by 60,
            // alpha 255.0, font size 30.0 and color '#FF0000', and differ only in xh, type and x.
            db.execSQL("insert into recordui(xh,type,x,y,width,height,alpha,fontname,fontsize,color,selected) values('1','ctlDate',102.0,31.0,350,60,255.0,'宋体',30.0,'#FF0000','false')");
            db.execSQL("insert into recordui(xh,type,x,y,width,height,alpha,fontname,fontsize,color,selected) values('2','ctlTime',373.0,31.0,350,60,255.0,'宋体',30.0,'#FF0000','false')");
            db.execSQL("insert into recordui(xh,type,x,y,width,height,alpha,fontname,fontsize,color,selected) values('3','ctlSpeedNum',619.0,31.0,350,60,255.0,'宋体',30.0,'#FF0000','false')");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs one statement on a new "ExecSQL" thread and returns at once; failures are printed, not
     * thrown, so the caller cannot learn whether the write took place. Two calls start two threads
     * and nothing here orders them, so a later statement may run before an earlier one.
     */
    public void execAsync(String sql) {
        // The reopen happens on the caller's thread before the worker starts, so the worker reads
        // the reopened connection from the field.
        if(!db.isOpen()){
            initDatabase();
        }
        Thread thread = createThread(new Runnable() {
            @Override
            public void run() {
                try {
                    db.execSQL(sql);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },"ExecSQL");
        thread.start();
    }

    /**
     * Runs the whole array as one transaction on a new "ExecSQLBatch" thread; an empty array just
     * begins and commits an empty transaction.
     */
    public void execBatchAsync(String[] sqls){
        if(!db.isOpen()){
            initDatabase();
        }
        Thread thread = createThread(new Runnable() {
            @Override
            public void run() {
                // SQLiteDatabase ties a transaction to the thread that began it, so begin, the
                // statements and end must all run on this worker, as they do here.
                db.beginTransaction();
                try{
                    // 批量执行sql
                    for (int i=0;i<sqls.length;i++){
                        db.execSQL(sqls[i]);
                    }
                    // Reached only when every statement succeeded. After any exception this is
                    // skipped and endTransaction rolls the whole batch back: with three statements
                    // where the second fails, the first is undone and the third never runs.
                    db.setTransactionSuccessful();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Runs on both paths so the connection never stays inside an open transaction;
                    // it commits or rolls back according to whether the line above was reached.
                    db.endTransaction();
                }
            }
        },"ExecSQLBatch");
        thread.start();
    }

    /**
     * Reads colname from the first row as a float, ignoring any further rows. With no rows, or
     * when counting hits a disk I/O error, it returns -2147483647; as a float that rounds to
     * -2147483648.0f, the same value as (float) Integer.MIN_VALUE, so a caller comparing in float
     * sees a match with either.
     */
    public float queryFloat(String sql, String colname) {
        if(!db.isOpen()){
            initDatabase();
        }
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // getCount is where the query actually runs and fills the cursor, which is why the
            // disk I/O error is caught around this call rather than around rawQuery.
            if (cursor.getCount() == 0) {
                cursor.close();
                return -2147483647;
            }
        } catch (SQLiteDiskIOException ex) {
            cursor.close();
            return -2147483647;
        }
        cursor.moveToFirst();
        // getColumnIndexOrThrow throws IllegalArgumentException when the result has no column
        // named colname.
        float result = cursor.getFloat(cursor.getColumnIndexOrThrow(colname));
        cursor.close();
        return result;
    }

    /**
     * Synchronized like initDatabase, so a caller waits for a reopen in progress and then gets the
     * new connection; unlike the query methods it does not reopen a closed one itself.
     */
    public synchronized SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Same flow as queryFloat, but the no-row sentinel is Integer.MIN_VALUE and no I/O exception
     * is caught, so one raised by getCount reaches the caller.
     */
    public int queryInt(String sql,String colname) {
        if(!db.isOpen()){
            initDatabase();
        }
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()==0) {
            cursor.close();
            return Integer.MIN_VALUE;
        }
        cursor.moveToFirst();
        int result = cursor.getInt(cursor.getColumnIndexOrThrow(colname));
        cursor.close();
        return result;
    }

    /**
     * Returns colname from the first row as text, or "" both when no row matches and when the
     * value is SQL NULL, so callers cannot tell a missing row from an empty or NULL value.
     */
    public String queryString(String sql, String colname) {
        if(!db.isOpen()){
            initDatabase();
        }
        String result = "";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()==0) {
            cursor.close();
            return result;
        }
        cursor.moveToFirst();
        result = cursor.getString(cursor.getColumnIndexOrThrow(colname));
        cursor.close();
        if (result == null) {
            return "";
        }
        return result;
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public synchronized void initDatabase(){
        // Every schema and default statement below is repeatable. That matters because this method
        // runs again whenever a method finds the connection closed. Callers that found it closed
        // at the same time wait here, and only the first one opens a new connection.
        if (db != null && db.isOpen()) {
            return;
        }
        // openOrCreateDatabase creates the file at the path from DeviceUtils when it is absent and
        // opens it otherwise.
        db = SQLiteDatabase.openOrCreateDatabase(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_DOCUMENTS, "db"), null);
        Cursor cursor = db.rawQuery("PRAGMA integrity_check", null);
        cursor.moveToFirst();
        cursor.close();
        // SQLite then hands writes to the operating system without waiting for them to reach
        // storage, which speeds the many writes here; the setting belongs to the connection, so it
        // is applied again on each reopen.
        db.execSQL("PRAGMA synchronous=OFF");
        // name is the primary key, so each setting has at most one row; value holds the current
        // setting as text and comment mostly lists the choices separated by '|', or is empty.
        db.execSQL("create table if not exists config(name text,value text,comment text,primary key(name))");
        // Each default uses insert ... select ... where not exists, so it adds a row only when
        // that name is missing: on the first run every row is inserted, and on later runs values
        // already stored are kept while any name not yet present is added.
        db.execSQL("insert into config(name,value,comment) select 'VideoQuality','good','highdefinition|good|middle|bad' where not exists(select * from config where name='VideoQuality')");
        db.execSQL("insert into config(name,value,comment) select 'MaxSpaceAvailable','500MB','500MB|1GB|2GB|4GB|8GB|16GB|64GB' where not exists(select * from config where name='MaxSpaceAvailable')");
        db.execSQL("insert into config(name,value,comment) select 'MaxSinglePeriod','3min','3min|5min|10min' where not exists(select * from config where name='MaxSinglePeriod')");
        db.execSQL("insert into config(name,value,comment) select 'MaxSinglePeriodMinute','','' where not exists(select * from config where name='MaxSinglePeriodMinute')");
        db.execSQL("insert into config(name,value,comment) select 'MaxSinglePeriodSecond','','' where not exists(select * from config where name='MaxSinglePeriodSecond')");
        db.execSQL("insert into config(name,value,comment) select 'AutoShutdownScreen','1min','1min|3min|5min' where not exists(select * from config where name='AutoShutdownScreen')");
        db.execSQL("insert into config(name,value,comment) select 'AutoCollisionDetect','false','true|false' where not exists(select * from config where name='AutoCollisionDetect')");
        db.execSQL("insert into config(name,value,comment) select 'RecordSound','true','true|false' where not exists(select * from config where name='RecordSound')");
        db.execSQL("insert into config(name,value,comment) select 'ShowBatteryPercent','true','true|false' where not exists(select * from config where name='ShowBatteryPercent')");
        db.execSQL("insert into config(name,value,comment) select 'AppMode','tachograph','tachograph|navigator|carplay|mediaCentre' where not exists(select * from config where name='AppMode')");
        db.execSQL("insert into config(name,value,comment) select 'AutoDistanceDetect','false','true|false' where not exists(select * from config where name='AutoDistanceDetect')");
        db.execSQL("insert into config(name,value,comment) select 'DistanceSensitivity','high','high|mid|low' where not exists(select * from config where name='DistanceSensitivity')");
        db.execSQL("insert into config(name,value,comment) select 'EncodeMode','hardware','software|hardware' where not exists(select * from config where name='EncodeMode')");
        db.execSQL("insert into config(name,value,comment) select 'SmallWindow','true','true|false' where not exists(select * from config where name='SmallWindow')");
        db.execSQL("insert into config(name,value,comment) select 'SmallWindowX','20','20' where not exists(select * from config where name='SmallWindowX')");
        db.execSQL("insert into config(name,value,comment) select 'SmallWindowY','0','0' where not exists(select * from config where name='SmallWindowY')");
        db.execSQL("insert into config(name,value,comment) select 'IsFirstOpen','true','true|false' where not exists(select * from config where name='IsFirstOpen')");
        db.execSQL("insert into config(name,value,comment) select 'IsTodayFirstOpen','true','true|false' where not exists(select * from config where name='IsTodayFirstOpen')");
        db.execSQL("insert into config(name,value,comment) select 'MapShowTraffic','false','true|false' where not exists(select * from config where name='MapShowTraffic')");
        db.execSQL("insert into config(name,value,comment) select 'ShowTimer','true','true|false' where not exists(select * from config where name='ShowTimer')");
        db.execSQL("insert into config(name,value,comment) select 'SpeedUnit','km','km|mi' where not exists(select * from config where name='SpeedUnit')");
        db.execSQL("insert into config(name,value,comment) select 'CarSafe','false','true|false' where not exists(select * from config where name='CarSafe')");
        db.execSQL("insert into config(name,value,comment) select 'AutoRecord','false','true|false' where not exists(select * from config where name='AutoRecord')");
        db.execSQL("insert into config(name,value,comment) select 'PowerSave','false','true|false' where not exists(select * from config where name='PowerSave')");
        db.execSQL("insert into config(name,value,comment) select 'SpeedProvider','false','false|google|amap' where not exists(select *from config where name='SpeedProvider')");
        db.execSQL("insert into config(name,value,comment) select 'Exposure','true','true|false' where not exists(select * from config where name='Exposure')");
        db.execSQL("insert into config(name,value,comment) select 'Codec','H264','h264|h265' where not exists(select * from config where name='Codec')");
        db.execSQL("insert into config(name,value,comment) select 'EDOG','false','true|false' where not exists(select * from config where name='EDOG')");
        db.execSQL("insert into config(name,value,comment) select 'Compass','false','true|false' where not exists(select * from config where name='Compass')");
        db.execSQL("insert into config(name,value,comment) select 'autorun','false','true|false' where not exists(select * from config where name='autorun')");
        db.execSQL("insert into config(name,value,comment) select 'focus','continuous','true|false' where not exists(select * from config where name='focus')");
        db.execSQL("insert into config(name,value,comment) select 'CityLimit','true','true|false' where not exists(select * from config where name='CityLimit')");
        db.execSQL("insert into config(name,value,comment) select 'ARMode','false','true|false' where not exists(select * from config where name='ARMode')");
        db.execSQL("insert into config(name,value,comment) select 'player','ffmpeg','android|ffmpeg|exo' where not exists(select * from config where name='player')");
        db.execSQL("insert into config(name,value,comment) select 'wideAngle','false','true|false' where not exists(select * from config where name='wideAngle')");
        db.execSQL("insert into config(name,value,comment) select 'greenlight','false','true|false' where not exists(select * from config where name='greenlight')");
        db.execSQL("insert into config(name,value,comment) select 'cameraEngine','camera1','camera1|camera2' where not exists(select * from config where name='cameraEngine')");
        db.execSQL("insert into config(name,value,comment) select 'MaxSpaceAvailableGB','1','' where not exists(select * from config where name='MaxSpaceAvailableGB')");
        db.execSQL("insert into config(name,value,comment) select 'Brightness','0.0','' where not exists(select * from config where name='Brightness')");
        db.execSQL("insert into config(name,value,comment) select 'Acceleration','15.0','' where not exists(select * from config where name='Acceleration')");
        db.execSQL("insert into config(name,value,comment) select 'skipAutoUpdate','','' where not exists(select * from config where name='skipAutoUpdate')");
        db.execSQL("insert into config(name,value,comment) select 'usage','car','car|walk|bike|motocycle|xgame|watchdog' where not exists(select * from config where name='usage')");
        db.execSQL("insert into config(name,value,comment) select 'fps','default','default|15|24|25|30|60|96|100|120' where not exists(select * from config where name='fps')");
        db.execSQL("insert into config(name,value,comment) select 'dualcamera','false','true|false' where not exists(select * from config where name='dualcamera')");
        db.execSQL("insert into config(name,value,comment) select 'daynight','day','day|night|auto' where not exists(select * from config where name='daynight')");
        db.execSQL("insert into config(name,value,comment) select 'message','false','true|false' where not exists(select * from config where name='message')");
        db.execSQL("insert into config(name,value,comment) select 'orientation','landscape','landscape|portrait|auto' where not exists(select * from config where name='orientation')");
        db.execSQL("insert into config(name,value,comment) select 'bluetooth','','' where not exists(select * from config where name='bluetooth')");
        db.execSQL("insert into config(name,value,comment) select 'squaresize','0.0181','' where not exists(select * from config where name='squaresize')");
        db.execSQL("insert into config(name,value,comment) select 'noiseReduce','false','true|false' where not exists(select * from config where name='noiseReduce')");
        db.execSQL("insert into config(name,value,comment) select 'reverseGeocode','amap','amap|baidu|tencent|osm|google' where not exists(select * from config where name='reverseGeocode')");
        db.execSQL("insert into config(name,value,comment) select 'recordType','video','video|photo' where not exists(select * from config where name='recordType')");
        // The nine CameraMatrix rows are named 00 to 22 and the five DistortionCoefficients rows 0
        // to 4; for these, as for SmallWindowX and SmallWindowY, the comment column holds the
        // default value itself rather than a list of choices.
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix00','1021.690217708386','1021.690217708386' where not exists(select * from config where name='CameraMatrix00')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix01','0','0' where not exists(select * from config where name='CameraMatrix01')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix02','639.5','639.5' where not exists(select * from config where name='CameraMatrix02')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix10','0','0' where not exists(select * from config where name='CameraMatrix10')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix11','1021.690217708386','1021.690217708386' where not exists(select * from config where name='CameraMatrix11')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix12','479.5','479.5' where not exists(select * from config where name='CameraMatrix12')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix20','0','0' where not exists(select * from config where name='CameraMatrix20')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix21','0','0' where not exists(select * from config where name='CameraMatrix21')");
        db.execSQL("insert into config(name,value,comment) select 'CameraMatrix22','1','1' where not exists(select * from config where name='CameraMatrix22')");
        db.execSQL("insert into config(name,value,comment) select 'DistortionCoefficients0','0.1778213208575549','0.1778213208575549' where not exists(select * from config where name='DistortionCoefficients0')");
        db.execSQL("insert into config(name,value,comment) select 'DistortionCoefficients1','-0.416120524048559','-0.416120524048559' where not exists(select * from config where name='DistortionCoefficients1')");
        db.execSQL("insert into config(name,value,comment) select 'DistortionCoefficients2','0','0' where not exists(select * from config where name='DistortionCoefficients2')");
        db.execSQL("insert into config(name,value,comment) select 'DistortionCoefficients3','0','0' where not exists(select * from config where name='DistortionCoefficients3')");
        db.execSQL("insert into config(name,value,comment) select 'DistortionCoefficients4','0','0' where not exists(select * from config where name='DistortionCoefficients4')");
        // xh is the integer primary key of files; the alter statements below add the codec,
        // compress and type columns to this table.
        db.execSQL("create table if not exists files(xh integer,path text,size real,sj timestamp,lock text,period integer,quality text,primary key(xh))");
        db.execSQL("create table if not exists spots(xh integer,longitude real,latitude real,distance real,loc text,sj timestamp,course real)");
        // SQLite ignores the numbers in a type such as real(3,4), so these columns simply get REAL
        // affinity and keep full precision.
        db.execSQL("create table if not exists location(longitude real(3,4),latitude real(3,4),loc text)");
        db.execSQL("create table if not exists recordui(xh integer,type text,x real(3,2),y real(3,2),width real(3,2),height real(3,2),alpha real(3,2),fontname text,fontsize real(3,2),color text,selected text)");
        db.execSQL("create table if not exists favorite(longitude real(3,6),latitude real(3,6),name text,address text,type text)");
        // 补齐增量字段
        try{
            // SQLite's ALTER TABLE ADD COLUMN fails once the column exists, so on every run after
            // the first each of these statements throws and is caught; a separate try per
            // statement lets the later ones still run.
            db.execSQL("alter table files add column codec text");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // SQLite gives rows already in the table the column's default, so existing files rows
            // read '0' for compress here and 'video' for type below.
            db.execSQL("alter table files add column compress text default '0'");

        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            db.execSQL("alter table files add column type text default 'video'");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // The index statements lack IF NOT EXISTS, so they too throw once the index exists and
            // are caught for the same reason.
            db.execSQL("create unique index i_files_xh on files(xh)");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            db.execSQL("create index i_files_lock on files(lock)");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            db.execSQL("create index i_spots_xh on spots(xh)");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            db.execSQL("create index i_location_long_lat on location(longitude,latitude)");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            db.execSQL("create index i_config_name on config(name)");
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            db.execSQL("create index i_favorite_long_lat on favorite(longitude,latitude)");
        }catch (Exception e){
            e.printStackTrace();
        }
        // 补充更新字段
        try{
            // The create statement for favorite already includes type, so on a database created by
            // this code this throws and is caught; it adds the column only to a favorite table
            // that lacks it.
            db.execSQL("alter table favorite add column type text");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns every row as a Hashtable from column name to the value read with getString, so
     * numbers come back as text, for example an integer 5 as "5". NULL becomes "" because
     * Hashtable accepts no null values, and an empty result gives an empty Vector, never null.
     */
    public Vector<Hashtable<String, Object>> queryRowsAsStrings(String sql) {
        if(!db.isOpen()){
            initDatabase();
        }
        Vector<Hashtable<String, Object>> datas = new Vector<Hashtable<String, Object>>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()==0) {
            cursor.close();
            return datas;
        }
        if (cursor.moveToFirst()){
            for(int i=0;i<cursor.getCount();i++){
                // moveToPosition sets each row directly, so the moveToFirst above only decides
                // whether there is any row to read.
                cursor.moveToPosition(i);
                Hashtable<String, Object> map = new Hashtable<String, Object>();
                for(int j=0;j<cursor.getColumnCount();j++){
                    // If two result columns share a name, the later column overwrites the earlier
                    // one in the map.
                    String k = cursor.getColumnName(j);
                    String v = cursor.getString(j);
                    if(v==null){
                        v= "";
                    }
                    map.put(k, v);
                }
                datas.add(map);
            }
        }
        cursor.close();
        return datas;
    }

    /**
     * Same row walk as queryRowsAsStrings, but each value keeps the type SQLite reports for it:
     * INTEGER as Integer through getInt, FLOAT as Double, TEXT as String and BLOB as byte[].
     */
    public Vector<Hashtable<String,Object>> queryRowsTyped(String sql){
        if(!db.isOpen()){
            initDatabase();
        }
        Vector<Hashtable<String, Object>> datas = new Vector<Hashtable<String, Object>>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()==0) {
            cursor.close();
            return datas;
        }
        if (cursor.moveToFirst()){
            for(int i=0;i<cursor.getCount();i++){
                cursor.moveToPosition(i);
                Hashtable<String, Object> map = new Hashtable<String, Object>();
                for(int j=0;j<cursor.getColumnCount();j++){
                    Object v = null;
                    String k = cursor.getColumnName(j);
                    int type = cursor.getType(j);
                    if(type== Cursor.FIELD_TYPE_INTEGER){
                        v = cursor.getInt(j);
                    }
                    else if (type == Cursor.FIELD_TYPE_FLOAT){
                        v = cursor.getDouble(j);
                    }
                    else if (type == Cursor.FIELD_TYPE_STRING){
                        v = cursor.getString(j);
                    }
                    else if (type == Cursor.FIELD_TYPE_BLOB){
                        v = cursor.getBlob(j);
                    }
                    else if (type == Cursor.FIELD_TYPE_NULL){
                        v = null;
                    }
                    // Hashtable rejects null values, so NULL columns are left out
                    if (v != null) {
                        // A NULL column therefore has no key at all, and map.get returns null for
                        // it instead of the "" that queryRowsAsStrings gives.
                        map.put(k, v);
                    }
                }
                datas.add(map);
            }
        }
        cursor.close();
        return datas;
    }
}
