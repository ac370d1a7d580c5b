/*
 * Records per-action timing statistics in a local ReportStore and later packages them as one JSON
 * object for upload. recordStat sorts each call's elapsed time into a fast, medium or slow bucket
 * and then either adds to the existing row for that action or inserts a new one. report builds the
 * JSON and hands it to JsonFileCache, and clears the store only if that succeeded. recordStat,
 * uploadReports and flushCache are each synchronized on the class, so two of those calls never run
 * at the same time.
 */
package cn.jpush.android.util;

import cn.jpush.android.helper.Logger;
import android.content.Context;
import android.database.Cursor;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.data.ReportRecord;
import cn.jpush.android.data.ReportStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataReporter {

	/**
	 * Decoded once in the static block; the methods below pick entries by index as JSON keys and
	 * log text, so the order of the encoded array must match those indexes.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	// Each char is XOR-ed with a rotating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 90;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns false if the config is not initialized, the store fails to open, or any exception
	 * occurs; it returns true only after the JSON reaches JsonFileCache, which report takes as the
	 * signal to clear the store.
	 */
	private synchronized static boolean uploadReports(final Context context) {

		if (!JPushConfig.isInitialized()) return false;

		final JSONObject jo = new JSONObject();
		ReportStore sqlite = null;
		Cursor cursor = null;
		sqlite = ReportStore.getInstance(context);
		try {
			jo.put(STRINGS[22], JPushConfig.getUserId());
			jo.put(STRINGS[20], STRINGS[15]);
			jo.put(STRINGS[18], new SimpleDateFormat(STRINGS[19]).format(new Date(JPushConfig.getReportTime())));
			// Opened with false here, while recordStat and flushCache open it with true.
			if (sqlite.open(false) == false) {
				Logger.error();
				return false;
			}
			jo.put(STRINGS[17], sqlite.getSummary(true));
			jo.put(STRINGS[21], sqlite.getSummary(false));

			JSONArray report = new JSONArray();
			cursor = sqlite.queryBasicRecords();
			if (cursor != null) {
				// The do-while reads the cursor's current row before any moveToNext call.
				do {
					final ReportRecord record = sqlite.readRecord(cursor);
					// Rows with no record or an empty key are skipped; inside a do-while, continue
					// still reaches moveToNext, so the loop keeps advancing.
					if (record == null || StringUtils.isEmpty(record.getKey())) {

						Logger.debug();
						continue;
					}
					report.put(buildBasicJson(record));
				} while (cursor.moveToNext());
				cursor.close();
			}
			jo.put(STRINGS[14], report);

			// Nulled so the finally block does not close the first cursor again, which was already
			// closed above.
			cursor = null;
			report = new JSONArray();
			cursor = sqlite.queryFullRecords();
			if (cursor != null) {
				do {
					final ReportRecord record = sqlite.readRecord(cursor);
					if (record == null || StringUtils.isEmpty(record.getKey())) {

						Logger.debug();
						continue;
					}
					report.put(buildFullJson(record));
				} while (cursor.moveToNext());

				cursor.close();
			}
			jo.put(STRINGS[16], report);
			sqlite.close();
			JsonFileCache.submitCacheObject(context, jo);
			return true;
		} catch (final JSONException e) {
			Logger.error();
			e.printStackTrace();
		} catch(final Exception e) {
			Logger.error();
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (sqlite != null) sqlite.close();
		}
		return false;
	}


	/**
	 * Wipes every stored row after a successful upload, so the next report starts from zero
	 * counts.
	 */
	private synchronized static void flushCache(final Context context) {

		final ReportStore sqlite = ReportStore.getInstance(context);
		if (sqlite != null) {
			sqlite.open(true);
			sqlite.clear();
			sqlite.close();
		}

	}

	public static void report(final Context context) {

		if (context == null)
			return;
		// A failed upload leaves the rows in place, so they are sent with the next report call.
		if (uploadReports(context))
			flushCache(context);

	}

	/**
	 * Same fields as buildBasicJson, plus a nested object holding the three latency bucket counts.
	 */
	private static JSONObject buildFullJson(final ReportRecord record) {
		final JSONObject jo = new JSONObject();
		try {
			jo.put(STRINGS[6], record.getAppKey());
			jo.put(STRINGS[2], record.getVersionName());
			jo.put(STRINGS[7], record.getInstanceId());
			jo.put(STRINGS[5], record.getAction());
			jo.put(STRINGS[1], record.getCount());
			final JSONObject exts = new JSONObject();
			exts.put(STRINGS[0], record.getFastCount());
			exts.put(STRINGS[4], record.getMediumCount());
			exts.put(STRINGS[8], record.getSlowCount());
			jo.put(STRINGS[3], exts);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	private static JSONObject buildBasicJson(final ReportRecord record) {
		final JSONObject jo = new JSONObject();
		try {
			jo.put(STRINGS[6], record.getAppKey());
			jo.put(STRINGS[2], record.getVersionName());
			jo.put(STRINGS[7], record.getInstanceId());
			jo.put(STRINGS[5], record.getAction());
			jo.put(STRINGS[1], record.getCount());
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	public synchronized static void recordStat(final Context applicationContext, final int action, final long elapsetime, final int resultcode) {

		Logger.info();
		final String appKey = CryptoUtils.getAppKey(applicationContext);
		final String version_name = null == JPushConfig.getVersionName() ? "" : JPushConfig.getVersionName();
		final String instance = CryptoUtils.getInstanceId();
		final String serviceName = "";
		final String actionName = action + "";
		// The app key, action number, version name and instance id are joined with serviceName
		// between them, so one row accumulates per combination.
		final String key = appKey + serviceName + actionName + serviceName + version_name + serviceName + instance;
		new StringBuilder(STRINGS[11]).append(key).append(STRINGS[9]).append(elapsetime);
		Logger.debug();


		int  fast = 0;
		int  medium = 0;
		int  slow = 0;
		// Buckets are filled only on resultcode 0; for example, elapsetime 1500 gives medium = 1,
		// while 3000 is still medium and 3001 is slow. A nonzero result leaves all three at 0, but
		// the call is still counted.
		if (resultcode == 0) {
			fast = elapsetime <= 1000 ? 1 : 0;
			medium = elapsetime > 1000 && elapsetime <= 3000 ? 1 : 0;
			slow = elapsetime > 3000 ? 1 : 0;
		}
		final ReportStore sqlite = ReportStore.getInstance(applicationContext);
		if (sqlite != null) {
			if (sqlite.open(true) == false) {
				Logger.error();
				return;
			}
			// An existing key is updated by adding to its totals; a new key is inserted with count
			// 1 and this call's bucket values.
			final boolean exist = sqlite.exists(key);
			if (exist == true) {
				new StringBuilder(STRINGS[10]).append(key).append(STRINGS[13]);
				Logger.info();
				Cursor cursor = null;
				try {
					cursor = sqlite.query(key);
					if (cursor == null)
						Logger.warn();
					final ReportRecord record = sqlite.readRecord(cursor);
					if (record != null) {
						// The result code is summed into the stored value, count grows by one and
						// each bucket adds 0 or 1, so the buckets add up to count only when every
						// result was 0.
						sqlite.update(key, appKey, version_name, CryptoUtils.getInstanceId(), action + "", record.getResultCode() + resultcode,
								record.getCount() + 1, record.getFastCount() + fast, record.getMediumCount() + medium,
								record.getSlowCount() + slow, record.getReserved() + 0);
					} else {
						Logger.warn();
					}
				} catch (final Exception e) {
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} else {
				new StringBuilder(STRINGS[10]).append(key).append(STRINGS[12]);
				Logger.info();
				sqlite.insert(key, appKey, version_name, CryptoUtils.getInstanceId(), action + "", resultcode, 1, fast, medium, slow, 0);
			}
			sqlite.close();
		}
	}

}
