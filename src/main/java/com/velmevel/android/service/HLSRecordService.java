/*
 * Records an HLS stream to local storage as a foreground service. onStartCommand posts the
 * notification, takes a wake lock, creates a folder named after the current epoch second under
 * Records with an info.txt, and starts a thread that polls the remote playlist about every two
 * seconds. Each poll calls fetchSegments, which follows a master playlist to a variant and returns
 * every media entry with its key line, #EXTINF line, absolute URL and sequence number. Entries not
 * seen before, keyed by a hash of their URL, go to downloadSegment, which saves media_N.ts,
 * decrypting AES-128 when needed, and then appends finished files to playlist.m3u8 in numbering
 * order through appendToPlaylist. onDestroy, reached by the stop broadcast, an ended playlist or
 * repeated failures, appends #EXT-X-ENDLIST if the playlist exists and clears the saved record
 * prefs.
 */
package com.velmevel.android.service;

import app.media.list.ItemInfo;
import app.hls.proxy.AppSession;
import app.hls.proxy.CryptoUtils;
import app.hls.proxy.FileUtils;
import app.hls.proxy.HttpHelper;
import app.hls.proxy.MediaUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HLSRecordService extends Service {
	private String mediaUrl;
	private String headers;
	private String userAgent;
	/**
	 * Static so the timer task and onDestroy read the same values; each onStartCommand overwrites
	 * them.
	 */
	public static String mediaName = "",appName = "";
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Static and shared by all instances: it gets code 100 with the PlaylistFile path after each
	 * playlist append, and code 0 from onDestroy.
	 */
	private static ResultReceiver resultReceiver;
	/**
	 * Local numbering starts at 10000 to match the fixed #EXT-X-MEDIA-SEQUENCE:10000 written into
	 * the header. nextSegmentIndex is the next number to hand out; nextPlaylistIndex is the lowest
	 * number not yet settled in the playlist. failureCount counts download exceptions since the
	 * last success.
	 */
	private int failureCount = 0,nextPlaylistIndex=10000,nextSegmentIndex=10000;
	/**
	 * stopRequested is set only in onDestroy and is checked by the poll loop, the per-entry loops
	 * and the byte-reading loop, so work ends at the next check rather than at once.
	 */
	private boolean stopRequested = false,thumbnailCreated = false;
	/**
	 * progress[0] is entries handled so far and progress[1] the total; both are set only when the
	 * first read already ends the playlist.
	 */
	private int[] progress = new int[2];
	/**
	 * Key cache: cachedKeyLine is the last #EXT-X-KEY line whose key downloaded, cachedKey holds that key.
	 */
	private String versionTag=null,sequenceTag=null,targetDurationTag=null,cachedKeyLine=null;
	private byte[] cachedKey=null;
	/**
	 * Set by fetchSegments on #EXT-X-ENDLIST and never cleared; it ends the poll loop.
	 */
	private boolean endListReached = false;
	private String recordDir = "";
	private SharedPreferences prefs=null;
	private File playlistFile;
	/**
	 * Used only for the per-second progress task; onDestroy cancels it and sets it to null, so the
	 * null check in the poll thread skips scheduling afterwards.
	 */
	private Timer timer =  new Timer();
	/**
	 * URL hashes are added before the download starts, so an entry whose download fails is not
	 * tried again on a later poll.
	 */
	private List<String> downloadedUrls = new ArrayList<String>();
	/**
	 * downloadedIndexes and segments are parallel: position i in one matches position i in the
	 * other, letting the playlist writer find a finished segment by its local number.
	 */
	private List<Integer> downloadedIndexes = new ArrayList<Integer>();
	/**
	 * Local numbers whose download threw; the playlist writer steps past them instead of waiting.
	 */
	private List<Integer> failedIndexes = new ArrayList<Integer>();
	private List<ItemInfo> segments = new ArrayList<ItemInfo>();
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not offered.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelled first so the progress task cannot rebuild the notification or call
		// startForeground after the service has left the foreground.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		Intent intent = new Intent();
		intent.setAction(getPackageName() + ".receiver.downloadStatus");
		intent.putExtra("MediaName", HLSRecordService.mediaName);
		intent.putExtra("Description",getString(R.string.app_name));
		intent.putExtra("Status", "stopped");
		sendBroadcast(intent);

		// The download thread notices this at its next check; a segment being read stops after its
		// current buffer.
		stopRequested = true;

		// prefs stays null when onStartCommand never ran with an intent, so there is nothing to
		// clear.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("RecordMediaPath","");
			editor.putString("RecordMediaNo","");
			editor.putString("RecordMediaUrl","");
			editor.apply();
		}

		if (resultReceiver != null) resultReceiver.send(0, null);

		// The file exists only once appendToPlaylist has written a first entry, so an empty
		// recording gets no end tag and no completion toast.
		if (playlistFile != null && playlistFile.exists()) {
            FileUtils.appendLine(playlistFile.getAbsolutePath(), "#EXT-X-ENDLIST");
            Toast.makeText(this, getString(R.string.recordservice_RecordComplete), Toast.LENGTH_SHORT).show();
        }

		if (wakeLock!=null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		// The receiver is registered only in the non-null intent branch; unregistering one that
		// was never registered throws, which is caught here.
		try {
			unregisterReceiver(stopReceiver);
		} catch (Exception e) {e.printStackTrace();}

		stopForeground(true);

	}

	/**
	 * Receives the stop broadcast sent when the notification is tapped and stops the service,
	 * which leads to onDestroy.
	 */
	BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.stopService(new Intent(context, HLSRecordService.class));
		}
	};

	@Override
	public int onStartCommand(Intent argIntent, int flags, int startId) {
		// With START_NOT_STICKY a null intent only arrives in unusual restarts; it is ignored and
		// nothing is set up.
		if (argIntent!=null) {
			prefs = getSharedPreferences("DB", MODE_PRIVATE);
			// Seconds since the epoch; used below as the name of this recording's folder.
			long currentTime = System.currentTimeMillis() / 1000L;
			String mediaNo = argIntent.getStringExtra("MediaNo");
			mediaName = argIntent.getStringExtra("MediaName");
			mediaUrl = argIntent.getStringExtra("MediaUrl");
			headers = argIntent.getStringExtra("Headers");
			userAgent = argIntent.getStringExtra("UserAgent");
			resultReceiver = argIntent.getParcelableExtra("RecordReceiver");
			appName = getString(R.string.app_name);
			String rootDir;

			Toast.makeText(this, getString(R.string.recordservice_RecordStarting), Toast.LENGTH_LONG).show();

			Intent intent = new Intent();
			intent.setAction(getPackageName() + ".receiver.downloadStatus");
			intent.putExtra("MediaName", HLSRecordService.mediaName);
			intent.putExtra("Description",getString(R.string.app_name));
			intent.putExtra("Status", "starting");
			sendBroadcast(intent);

			// The notification's content intent fires this broadcast, which stopReceiver,
			// registered at the end of this method, turns into a service stop.
			Intent stopIntent = new Intent(getPackageName() + ".receiver.HLSRecordServiceStop");
			PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder = new NotificationCompat.Builder(this,"HLSRecordService")
					.setTicker(getString(R.string.recordservice_Ticker))
					.setContentTitle(mediaName)
					.setContentText(getString(R.string.recordservice_ContentText))
					.setSmallIcon(R.drawable.ic_stat_download)
					.setAutoCancel(true)
					.setContentIntent(stopPendingIntent)
					.setGroupSummary(true)
					.setWhen(System.currentTimeMillis());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}

			// On Android O and later a channel must exist before startForeground can post on it;
			// IMPORTANCE_MIN keeps it quiet.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				if  (manager != null) {
					NotificationChannel channel = new NotificationChannel("HLSRecordService", "HLS Record Service", NotificationManager.IMPORTANCE_MIN);
					manager.createNotificationChannel(channel);
				}
		    }

			notification = notificationBuilder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Id 4 is reused by the progress task so its updates replace this same notification.
			startForeground(4, notification);

			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (pm != null) {
				// The partial wake lock keeps the CPU running for the download thread, with a
				// 24-hour timeout as a cap; onDestroy releases it if still held.
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:HLSRecordServiceWakeLock");
				if (!wakeLock.isHeld()) {
					wakeLock.acquire(24 * 60 * 60 * 1000L);
				}
			}

			// Cihaz deposunu al
			rootDir = FileUtils.getBaseDirectory(this);
			// FileUtils signals failure with the string "error"; each failed step stops the
			// service, though control still reaches the receiver registration below.
			if (!rootDir.equals("error")) {
				String recordsDir = FileUtils.createDirectory(rootDir, "Records");
				if (!recordsDir.equals("error")) {
					this.recordDir = FileUtils.createDirectory(recordsDir, String.valueOf(currentTime));
					if (!this.recordDir.equals("error")) {
						// Only a path here; the file itself is created by the first
						// appendToPlaylist call.
						playlistFile = new File(this.recordDir + "/playlist.m3u8");
						JSONObject jsonObject = new JSONObject();
						try {
							String recordDate = MediaUtils.getCurrentTimestamp();
							jsonObject.put("RecordNo", mediaNo);
							jsonObject.put("RecordName", mediaName);
							jsonObject.put("Description", getString(R.string.app_name));
							jsonObject.put("RecordDate",recordDate);
							// Paths are stored relative to rootDir by stripping that prefix, for
							// example rootDir "/base" and "/base/Records/123/playlist.m3u8" give
							// "/Records/123/playlist.m3u8".
							jsonObject.put("PlaylistFile", playlistFile.getAbsolutePath().replace(rootDir, ""));
							FileUtils.writeTextFile(this.recordDir + "/info.txt", jsonObject.toString());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("RecordMediaPath",this.recordDir.replace(rootDir, ""));
							editor.putString("RecordMediaNo",mediaNo);
							editor.putString("RecordMediaUrl",playlistFile.getAbsolutePath());
							editor.apply();
						} catch (JSONException e) {
							e.printStackTrace();
						}


						// All network and file work runs on this thread; downloads happen one
						// after another, so segment numbers are handed out in playlist order.
						Thread downloadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Starting at 0 makes the first pass fetch at once instead of
								// sleeping.
								long startTime = 0L;
								int segCount;
								int index;
								int waitingPlaylistReads=0;
								do {
									try {
										// Paces polls at two seconds: if a fetch and its downloads
										// took 500 ms, the next pass sleeps 1500 ms and loops
										// back; if they took longer than two seconds, the next
										// fetch runs immediately.
										long elapsedTime = System.currentTimeMillis() - startTime;
										if (elapsedTime < 2000L) {
											TimeUnit.MILLISECONDS.sleep(2000 - elapsedTime);
										} else {
											startTime = System.currentTimeMillis();
											// fetchSegments may set endListReached, and when it
											// finds no entries it calls stopService itself and
											// returns null, so this pass does nothing.
											List<ItemInfo> segmentList = fetchSegments();
											if (segmentList!=null) {
												segCount = segmentList.size();
												int startIndex = 0;

												if (waitingPlaylistReads==10) {
													stopService(new Intent(HLSRecordService.this, TranscodeService.class));
													break;
												}
												if (segCount==0) {
													// Playlistten veri okunmadı. Okuma sayacını arttır.
													waitingPlaylistReads++;
												} else {
													// Playlistten veri okundu. Okuma sayacını sıfırla.
													waitingPlaylistReads=0;

													// An ended playlist with nothing recorded yet is
													// handled as a finished video: every entry is
													// downloaded in order with a progress notification,
													// then the service stops.
													if (endListReached && downloadedUrls.size() == 0) {
														progress[0] = 0;
														progress[1] = segCount;
														if (timer != null) {
															// Fires every second after one second; for example
															// progress 3 of 8 shows 37.50 percent. It runs on
															// the timer thread, reading progress without
															// locking.
															timer.schedule(new TimerTask() {
																@Override
																public void run() {
																	String contentText = getString(R.string.recordservice_ContentText)+" %"
																			+ new DecimalFormat("#0.00").format(((double) progress[0] * 100.0) / (double) progress[1]) + " "+getString(R.string.recordservice_Complete);
																	notificationBuilder.setContentTitle(HLSRecordService.mediaName);
																	notificationBuilder.setContentText(contentText);
																	notification = notificationBuilder.build();
																	notification.flags |= Notification.FLAG_NO_CLEAR;
																	startForeground(4, notification);

																	Intent intent = new Intent();
																	intent.setAction(getPackageName() + ".receiver.downloadStatus");
																	intent.putExtra("MediaName", HLSRecordService.mediaName);
																	intent.putExtra("Description",contentText);
																	intent.putExtra("Status", "downloading");
																	sendBroadcast(intent);
																}
															}, 1000L, 1000L);
														}
														// progress[0] counts entries visited, including ones
														// already downloaded, so it reaches segCount when
														// the loop finishes.
														for (index = startIndex; index < segCount && !stopRequested; index++) {
															String urlHash = AppSession.getHash(segmentList.get(index).getDescription());
															if (!downloadedUrls.contains(urlHash)) {
																downloadedUrls.add(urlHash);
																int segmentNo = nextSegmentIndex;
																nextSegmentIndex++;
																downloadSegment(segmentNo, segmentList.get(index), "media_" + segmentNo + ".ts");
															}
															progress[0] = index + 1;
														}
														// The break leaves the do-while at once instead of
														// waiting for onDestroy to set stopRequested.
														stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
														break;
													}
													// For a live playlist, only the last five entries
													// are considered on each poll. Entries already seen
													// are skipped by their URL key. Once the playlist has
													// ended, every entry after the last one recorded is taken.
													if (segCount > 5) startIndex = segCount - 5;
													if (endListReached) {
														startIndex = 0;
														// Takes only what follows the last recorded entry:
														// with entries 0 to 9 where 3 and 7 were already
														// recorded, startIndex ends at 8, so 8 and 9 are
														// downloaded.
														for (index = 0; index < segCount; index++) {
															if (downloadedUrls.contains(AppSession.getHash(segmentList.get(index).getDescription()))) startIndex = index + 1;
														}
													}
													// Each new entry gets the next local number before
													// downloading, whether or not the download succeeds.
													for (index = startIndex; index < segCount && !stopRequested; index++) {
														String urlHash = AppSession.getHash(segmentList.get(index).getDescription());
														if (!downloadedUrls.contains(urlHash)) {
															downloadedUrls.add(urlHash);
															int segmentNo = nextSegmentIndex;
															nextSegmentIndex++;
															downloadSegment(segmentNo, segmentList.get(index), "media_" + segmentNo + ".ts");
														}
													}
													// After an ended live playlist the remaining entries
													// are done, so the service stops; endListReached
													// also ends the loop.
													if (endListReached) stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
												}

											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} while (!endListReached && !stopRequested);
							}
						});
						downloadThread.start();
					} else {
						stopService(new Intent(this, HLSRecordService.class));
					}
				} else {
					stopService(new Intent(this, HLSRecordService.class));
				}
			} else {
				Toast.makeText(this, getString(R.string.recordservice_NoSdCard), Toast.LENGTH_LONG).show();
				stopService(new Intent(this, HLSRecordService.class));
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getPackageName() + ".receiver.HLSRecordServiceStop");
			registerReceiver(stopReceiver, intentFilter);

		}
		// The system does not recreate the service after killing it, so an interrupted recording
		// is not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * Replaces the shared receiver; the next onStartCommand overwrites it again with the intent's
	 * RecordReceiver extra, which may be null.
	 */
	public static void setResultReceiver(ResultReceiver receiver) {
		resultReceiver = receiver;
	}

	/**
	 * Appends by rewriting the whole file: it reads every existing line, writes them back and adds
	 * the #EXTINF line and the local file name. The first call creates the file with a header of
	 * #EXTM3U, the version tag if known, #EXT-X-ALLOW-CACHE:NO, the sequence and target duration
	 * tags if known, and #EXT-X-DISCONTINUITY. Any exception stops the service.
	 */
	private void appendToPlaylist(String infoLine, String segmentFile) {
		List<String> lines;
		try {
			if (playlistFile.exists()) {
				lines = new ArrayList<String>();

				// Playlist dosyasını oku
				FileReader fileReader = new FileReader(playlistFile);
				BufferedReader reader = new BufferedReader(fileReader);
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
				reader.close();
				fileReader.close();

				// Playlist sonuna yeni verileri ekle
				FileOutputStream fileOutputStream = new FileOutputStream(playlistFile);
				OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);

				int size = lines.size();
				for (int i=0; i < size; i++) {
					writer.append(lines.get(i));
					writer.append("\n");
				}

				writer.append(infoLine);
				writer.append("\n");
				// Only the bare file name is written, so players resolve it against the playlist's
				// own folder.
				writer.append(segmentFile);
				writer.append("\n");

				writer.flush();
				writer.close();
				fileOutputStream.flush();
				fileOutputStream.close();
			} else {
				// If createNewFile returns false because the file appeared meanwhile, nothing is
				// written and this entry is left out.
				boolean result = playlistFile.createNewFile();
				if (result) {
					FileOutputStream fileOutputStream = new FileOutputStream(playlistFile);
					OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);

					// Playlist başlangıç bilgileri
					writer.append("#EXTM3U\n");
					if (this.versionTag != null && !this.versionTag.equals("")) {
						writer.append(this.versionTag);
						writer.append("\n");
					}

					// Eski segmentlerin önbelleğe alınmasını engelle
					writer.append("#EXT-X-ALLOW-CACHE:NO\n");

					// Segment sayısı başlatıcı takı
					if (this.sequenceTag != null && !this.sequenceTag.equals("")) {
						writer.append(this.sequenceTag);
						writer.append("\n");
					}

					// Segment süre takı
					if (this.targetDurationTag != null && !this.targetDurationTag.equals("")) {
						writer.append(this.targetDurationTag);
						writer.append("\n");
					}

					// Süreksizlik takı
					writer.append("#EXT-X-DISCONTINUITY");
					writer.append("\n");

					// İlk ekleme işlemi
					writer.append(infoLine);
					writer.append("\n");
					writer.append(segmentFile);
					writer.append("\n");

					writer.flush();
					writer.close();
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			}

		} catch (Exception e) {
			stopService(new Intent(this, HLSRecordService.class));
		}
	}

	/**
	 * Reads ItemInfo as fetchSegments packs it: title is the active #EXT-X-KEY line or null, url
	 * is the #EXTINF line, description is the absolute segment URL and index is the remote
	 * sequence number. On success the file media_N.ts exists in recordDir and every finished
	 * segment that is next in numbering order is added to the playlist.
	 */
	private void downloadSegment(int segIndex, ItemInfo itemInfo, String segFileName) {
		HttpURLConnection httpURLConnection=null;
		try {
			// Parametreleri al
			String keyLine = itemInfo.getTitle();
			String segmentInfoLine = itemInfo.getUrl();
			String segUrl = itemInfo.getDescription();
			Integer keySegIndex = itemInfo.getIndex();
			byte[] decryptionKey=null;
			byte[] iv=null;

			// Anahtar tanımlanmışsa anahtarı al.
			if (keyLine!=null) {
				// A cache hit needs the exact same key line text; a changed line downloads again.
				if (cachedKeyLine!=null && cachedKeyLine.equals(keyLine)) {
					// Anahtar cache'de mevcut. Anahtar cache'den alınıyor.
					decryptionKey = this.cachedKey;
				} else {
					// Anahtar yok. Anahtar indirilecek.
					Pattern methodPattern = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
					Matcher methodMatcher = methodPattern.matcher(keyLine);
					if (methodMatcher.find() && methodMatcher.group(1).startsWith("AES-128")) {
						String encryptionKeyUri = null;
						Pattern uriPattern = Pattern.compile("URI=\"?([^\"]*)\"?");
						Matcher uriMatcher = uriPattern.matcher(keyLine);
						if (uriMatcher.find()) {
							try {
								encryptionKeyUri = uriMatcher.group(1);
								// A relative key URI is resolved against the segment URL; an
								// "error" result skips the request and leaves the key null.
								encryptionKeyUri = MediaUtils.resolveUrl(segUrl, encryptionKeyUri);
								if (!encryptionKeyUri.equals("error")) {
									URL url = new URL(encryptionKeyUri);
									HttpURLConnection keyConnection = (HttpURLConnection) url.openConnection();
									keyConnection.setInstanceFollowRedirects(true);
									keyConnection.setConnectTimeout(15000);
									keyConnection.setReadTimeout(15000);

									if (userAgent != null && !userAgent.equals("")) {
										keyConnection.setRequestProperty("User-Agent", userAgent);
									}

									// A key on the segment's host gets every custom header except
									// Range and User-Agent; a key on another host also loses
									// Cookie. Range is dropped so the whole key is returned.
									if (new URL(segUrl).getHost().equals(new URL(encryptionKeyUri).getHost())) {
										if (headers!=null && !headers.equals("")) {
											try {
												JSONObject jsonObject =new JSONObject(headers);
												for (int i=0;i<jsonObject.length();i++) {
													if(!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
														!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")
													) {
														keyConnection.setRequestProperty(jsonObject.names().getString(i), jsonObject.get(jsonObject.names().getString(i)).toString());
													}
												}
											}
											catch (JSONException e) {
												e.printStackTrace();
											}
										}
									} else {
										if (headers!=null && !headers.equals("")) {
											try {
												JSONObject jsonObject =new JSONObject(headers);
												for (int i=0;i<jsonObject.length();i++) {
													if(!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("cookie") &&
														!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
														!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")
													) {
														keyConnection.setRequestProperty(jsonObject.names().getString(i),jsonObject.get(jsonObject.names().getString(i)).toString());
													}
												}
											}
											catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}

									InputStream keyStream;
									ByteArrayOutputStream byteArrayOutputStream;
									keyStream = keyConnection.getInputStream();
									byteArrayOutputStream = new ByteArrayOutputStream();
									byte[] buffer = new byte[4096];
									int bytesRead;
									// The key body is read whole into memory and used as returned.
									while ((bytesRead = keyStream.read(buffer)) != -1) {
											byteArrayOutputStream.write(buffer, 0, bytesRead);
									}
									decryptionKey = byteArrayOutputStream.toByteArray();
									keyStream.close();
									keyConnection.disconnect();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else {
						// Desteklenmeyen yöntem: segment şifresiz yazılır
						keyLine = null;
					}

					// Remember this key line with its key so later segments under the same
					// #EXT-X-KEY skip the key download. An unsupported METHOD or a failed key
					// download stores null here, so that line is parsed again for the next segment.
					cachedKeyLine=decryptionKey!=null ? keyLine : null;
					cachedKey=decryptionKey;
				}

				// The IV is worked out for each segment: a line without IV= gives each its own sequence number
				if (keyLine!=null) {
					// IV tanımlıysa
					Pattern ivPattern = Pattern.compile("IV=\"?([^,\"]*)\"?");
					Matcher ivMatcher = ivPattern.matcher(keyLine);
					if (ivMatcher.find()) {
						String ivStr = ivMatcher.group(1);
						// The "0x" or "0X" prefix is removed before hex decoding.
						ivStr = ivStr.replaceAll("^0[xX]","");
						iv = CryptoUtils.hexToBytes(ivStr);
					} else if (keySegIndex!=null) {
						// Without IV= the sequence number becomes the IV, left-padded to 32 hex
						// digits: index 26 gives "1a" padded with thirty zeros, so 16 bytes ending
						// in 0x1a.
						String ivHex = Integer.toHexString(keySegIndex);
						int paddingLength = 32 - ivHex.length();
						StringBuilder paddingBuilder = new StringBuilder(32);
						for (int i = 0; i < paddingLength; i++) {
							paddingBuilder.append("0");
						}
						paddingBuilder.append(ivHex);
						String ivStr = paddingBuilder.toString();
						iv = CryptoUtils.hexToBytes(ivStr);
					} else {
						// With neither an IV nor a sequence number the IV is 16 zero bytes.
						iv = new byte[16];
					}
				}
			}

			URL url = new URL(segUrl);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setInstanceFollowRedirects(true);

			httpURLConnection.setConnectTimeout(15000);
			httpURLConnection.setReadTimeout(15000);

			if (userAgent!=null && !userAgent.equals("")) {
				httpURLConnection.setRequestProperty("User-Agent", userAgent);
			}

			// Unlike the key request, the segment request has no host check, so Cookie is always
			// sent when given; only Range and User-Agent are left out.
			if (headers!=null && !headers.equals("")) {
				try {
					JSONObject jsonObject =new JSONObject(headers);
					for (int i=0;i<jsonObject.length();i++) {
						if(!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
							!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")
						) {
							httpURLConnection.setRequestProperty(jsonObject.names().getString(i), jsonObject.get(jsonObject.names().getString(i)).toString());
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// HTTP istek yanıtını kontrol et.
			int responseCode = httpURLConnection.getResponseCode();
			// Only 200 and 206 are accepted; any other status stops the whole recording, not just
			// this segment.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				// Gerçek segment dosyasının boyutu
				// İçerik uzunluğu al
				String contentLengthHeader = httpURLConnection.getHeaderField("Content-Length");
				// Stays -1 when the header is absent or unparsable; then the last-chunk test below
				// never matches and every chunk is decrypted without padding removal.
				long contentLength = -1;
				if (contentLengthHeader != null) {
					try {
						contentLength = Long.parseLong(contentLengthHeader);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Segment dosyasını yaz
				InputStream inputStream = httpURLConnection.getInputStream();
				FileOutputStream fileOutputStream = new FileOutputStream(new File(this.recordDir + "/" + segFileName));
				int bytesRead=0;
				byte[] buffer = new byte[4096];
				byte[] data = new byte[0];
				long totalBytesRead = 0;
				// Plain segments are written straight through. Encrypted bytes are cut to whole
				// 16-byte blocks with the leftover carried in data: 5 carried bytes plus a
				// 4096-byte read make 4101, so 4096 are decrypted and 5 are carried again.
				while ((bytesRead = inputStream.read(buffer)) != -1 && !stopRequested) {
					if (keyLine==null) {
						fileOutputStream.write(buffer,0,bytesRead);
						fileOutputStream.flush();
					} else {
						totalBytesRead += bytesRead;
						byte[] combinedData = new byte[data.length + bytesRead];
						System.arraycopy(data,0,combinedData,0,data.length);
						System.arraycopy(buffer, 0, combinedData, data.length, bytesRead);

						int remainder = combinedData.length % 16;
						byte[] encryptedBlock = Arrays.copyOfRange(combinedData, 0, combinedData.length - remainder);
						if (remainder > 0) {
							data = Arrays.copyOfRange(combinedData, combinedData.length - remainder, combinedData.length);
						} else {
							data = new byte[0];
						}

						// Fewer than 16 whole bytes cannot be decrypted yet, so the loop waits for
						// more input.
						if (encryptedBlock.length < 16) continue;

						byte[] decryptedBlock;
						// The final chunk is found by the running total equalling Content-Length;
						// PKCS5 padding mode strips the pad bytes only there.
						if (contentLength == totalBytesRead) {
							// Son blok: tüm dosya indirildi
							decryptedBlock = CryptoUtils.decrypt(decryptionKey, iv, encryptedBlock, "AES/CBC/PKCS5PADDING");
						} else {
							decryptedBlock = CryptoUtils.decrypt(decryptionKey, iv, encryptedBlock, "AES/CBC/NOPADDING");
						}
						
						if (decryptedBlock!=null) {
							if (iv!=null) {
								// CBC chaining across chunks: the last ciphertext block of this
								// chunk becomes the IV for the next, so piecewise decryption
								// matches decrypting the whole segment at once.
								iv = Arrays.copyOfRange(encryptedBlock, encryptedBlock.length - 16,encryptedBlock.length);
							}
							
							fileOutputStream.write(decryptedBlock,0,decryptedBlock.length);
							fileOutputStream.flush();
						} else {
							// A null result ends reading; bytes already written stay in the file.
							break;
						}					
					}
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				inputStream.close();

				// The thumbnail comes from the first segment to finish; the flag is set even when
				// thumb.jpg already existed.
				if (!thumbnailCreated) {
					File thumbFile = new File(this.recordDir + "/thumb.jpg");
					if (!thumbFile.exists()) {
						AppSession.createThumbnail(this.recordDir + "/" + segFileName, thumbFile.getAbsolutePath());
					}
					thumbnailCreated = true;
				}

				downloadedIndexes.add(segIndex);
				segments.add(new ItemInfo(keyLine, segmentInfoLine, segFileName, keySegIndex));

				// Settles numbers in order from nextPlaylistIndex: finished ones are appended,
				// failed ones skipped, and the first still pending stops the walk. With 10000
				// done, 10001 failed, 10002 done and 10003 pending, 10000 and 10002 are appended
				// and nextPlaylistIndex becomes 10003.
				for (int segmentNo = nextPlaylistIndex; segmentNo < nextSegmentIndex; segmentNo++) {
					if (downloadedIndexes.contains(segmentNo)) {
						int index = downloadedIndexes.indexOf(segmentNo);
						if (!stopRequested) {
							// In segments, getUrl holds the #EXTINF line and getDescription the
							// local file name.
							appendToPlaylist(segments.get(index).getUrl(), segments.get(index).getDescription());
							if (resultReceiver != null) {
								Bundle resultBundle = new Bundle();
								resultBundle.putString("PlaylistFile", playlistFile.getAbsolutePath());
								resultReceiver.send(100, resultBundle);
							}
						}

						nextPlaylistIndex = segmentNo + 1;
					} else if (failedIndexes.contains(segmentNo)) {
						nextPlaylistIndex = segmentNo + 1;
						continue;
					} else { break; }
				}

				// Reset only here, so the count of ten below means ten failures in a row.
				failureCount=0;

				httpURLConnection.disconnect();
			} else {
				httpURLConnection.disconnect();
				stopService(new Intent(this, HLSRecordService.class));
			}
		} catch (Exception e) {
			// Marking the number as failed lets the ordering walk move past it; its URL hash stays
			// recorded, so it is not fetched again.
			failureCount++;
			failedIndexes.add(segIndex);
			e.printStackTrace();
			if (failureCount>=10) stopService(new Intent(this, HLSRecordService.class));
		} finally {
			if (httpURLConnection!=null) httpURLConnection.disconnect();
		}
	}

	/**
	 * Reads the remote playlist over http or https only; any other scheme leaves media empty,
	 * finds no entries and stops the service. It updates mediaUrl to the final address after
	 * redirects and returns the entries, or null after calling stopService when there are none.
	 */
	private List<ItemInfo> fetchSegments() {
		List<ItemInfo> segments = new ArrayList<ItemInfo>();
		int segmentIndex=0;
		String media = "";

		if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
			HttpHelper httpHelper = new HttpHelper();
			HttpURLConnection httpURLConnection = httpHelper.openConnection(mediaUrl,null,headers,userAgent);
			if (httpURLConnection!=null) {
				try {
					URL url = httpURLConnection.getURL();
					// Rebuilds the address from protocol, host, port, path and query, so later
					// relative URIs resolve against the redirected location.
					String responseUrl = url.getProtocol()+"://"+url.getHost();
					if (url.getPort()!=-1) {
						responseUrl += ":"+url.getPort()+url.getPath();
					} else {
						responseUrl += url.getPath();
					}

					if (url.getQuery()!=null) {
						responseUrl += "?"+url.getQuery();
					}
					mediaUrl = responseUrl;

					InputStream inputStream = httpURLConnection.getInputStream();
					media = new HttpHelper().readStream(inputStream,httpURLConnection.getContentType());
					inputStream.close();
					httpURLConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Playlist media sequence başlangıç indeksi
		Pattern sequencePattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
		Matcher sequenceMatcher = sequencePattern.matcher(media);
		if (sequenceMatcher.find()) {
			String sequenceStr = sequenceMatcher.group(1);
			segmentIndex = Integer.parseInt(sequenceStr);
		}

		String segmentInfoLine = null;
		String keyLine = null;
		String playlistLine = null;

		String[] lines = media.split("\n");
		for (String line : lines) {
			line=line.trim();
			if (line.startsWith("#EXT-X-VERSION:")) {
				this.versionTag = line;
			} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
				// The header always uses the fixed 10000 to match local numbering, whatever the
				// remote value is.
				this.sequenceTag = "#EXT-X-MEDIA-SEQUENCE:10000";
			} else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
				this.targetDurationTag = line;
			} else if (line.startsWith("#EXT-X-KEY:")) {
				// A key line applies to every later entry until the next #EXT-X-KEY.
				keyLine = line;
			} else if (line.startsWith("#EXT-X-STREAM-INF:")) {
				playlistLine = line;
			} else if (line.startsWith("#EXTINF:")) {
				segmentInfoLine = line;
			} else if (!line.startsWith("#") && playlistLine!=null) {
				String playlistUrl = MediaUtils.resolveUrl(mediaUrl,line);
				if (!playlistUrl.equals("error")) {
					mediaUrl = playlistUrl;
					return fetchSegments();
				}
			} else if (!line.startsWith("#") && segmentInfoLine!=null && !segmentInfoLine.equals("")) {
				String segmentUrl = MediaUtils.resolveUrl(mediaUrl,line);
				if(!segmentUrl.equals("error")) {
					segments.add(new ItemInfo(keyLine ,segmentInfoLine, segmentUrl, Integer.valueOf(segmentIndex)));
					segmentIndex++;
					segmentInfoLine="";
				}
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				endListReached = true;
			}
		}

		// An empty result stops the service here, so callers receive null rather than an empty
		// list.
		if (segments.size()>0) {
			return segments;
		} else {
			stopService(new Intent(this, HLSRecordService.class));
			return null;
		}
	}
}
