package com.melveto.tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.epub.ItemRef;
import com.melveto.epub.Spine;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.SentenceText;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.EpubMenuActivity;
import com.melveto.ui.NotificationPlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the open EPUB aloud sentence by sentence with the platform's text-to-speech engine. The
 * sentence being read is highlighted and the viewer follows it from page to page and from one
 * content to the next. Every command change is broadcast as TTS_STATE_CHANGED and shown in the
 * media notification, whose play button sends TTS_NOTIFICATION_PLAY.
 */
public class TTSPlayer {
	/** Not created yet. */
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_PLAY = 2;
	/** Stopped, or the end of the book was read. */
	public static final int COMMAND_STOP = 3;
	public static final int COMMAND_PAUSE = 4;

	/** ttsLang values. */
	public static final int LANG_KOREAN = 0;
	public static final int LANG_ENGLISH = 1;
	/** ttsSpk of the second Korean voice; any other value picks the first voice of the language. */
	public static final int SPK_HEAJIN = 10;

	/** Voice files, copied from the assets at the first start; extra voices are unzipped here. */
	public static final String VOICE_FOLDER = "DioTTSMini";

	private static final int SENTENCE_COLOR = Color.argb(71, 0x1C, 0x8C, 0xEE);

	private Context context;
	private TextToSpeech tts;
	private boolean ready;
	private int command = COMMAND_NONE;
	private int lang;
	private int spk;
	private int speed = 100;
	private SentenceText sentence;
	private String utteranceId;
	private int utteranceCount;
	private Intent bookIntent;
	private EpubMenuActivity naviUI;
	private NotificationPlayerService notificationService;
	private boolean notificationBound;
	private boolean receiverRegistered;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Copies the voice files under the assets' DioTTSMini folder into filesDir/DioTTSMini. The
	 * folder is made even when the assets hold none, because extra voices are downloaded into it.
	 */
	public static void ttsVoiceCopyAll(Context context) {
		File folder = new File(context.getFilesDir(), VOICE_FOLDER);
		folder.mkdirs();
		try {
			copyAssets(context.getAssets(), VOICE_FOLDER, folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
		String[] names = assets.list(path);
		if (names == null) return;
		for (String name : names) {
			String child = path + "/" + name;
			String[] children = assets.list(child);
			if (children != null && children.length > 0) {
				File folder = new File(target, name);
				folder.mkdirs();
				copyAssets(assets, child, folder);
				continue;
			}
			InputStream in = assets.open(child);
			OutputStream out = new FileOutputStream(new File(target, name));
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		}
	}

	/**
	 * Starts the speech engine with the saved language (0 Korean, 1 English), speaker and speed
	 * (percent, 100 normal). The voice is applied once the engine has started.
	 */
	public void create(Context context, int lang, int spk, int speed) throws TTSException {
		this.context = context.getApplicationContext();
		this.lang = lang;
		this.spk = spk;
		this.speed = speed;
		ready = false;
		try {
			tts = new TextToSpeech(this.context, initListener);
		} catch (RuntimeException e) {
			throw new TTSException("음성 엔진을 시작할 수 없습니다.(" + e.getMessage() + ")");
		}
		tts.setOnUtteranceProgressListener(progressListener);
		command = COMMAND_STOP;
	}

	public int getCommand() {
		return command;
	}

	/** True while a reading is going on, playing or paused. */
	public boolean isPlaying() {
		return command == COMMAND_PLAY || command == COMMAND_PAUSE;
	}

	public void setNaviUI(EpubMenuActivity naviUI) {
		this.naviUI = naviUI;
	}

	/**
	 * Reads from the given sentence on. intent is the reader menu's intent; its book, series and
	 * serial extras go to the notification and to the play-time report.
	 */
	public void play(SentenceText item, Intent intent) {
		bookIntent = intent;
		sentence = item;
		registerNotificationReceiver();
		bindNotification();
		setCommand(COMMAND_PLAY);
		speak();
	}

	/** Pauses on the current sentence; hideNotification also removes the notification. */
	public void pause(boolean hideNotification) {
		if (command != COMMAND_PLAY) return;
		utteranceId = null;
		if (tts != null) tts.stop();
		setCommand(COMMAND_PAUSE);
		if (hideNotification) unbindNotification();
	}

	/** Reads on from the start of the sentence that was paused. */
	public void resume() {
		if (command != COMMAND_PAUSE || sentence == null) return;
		bindNotification();
		setCommand(COMMAND_PLAY);
		speak();
	}

	/** Ends the reading and its highlight; hideNotification also removes the notification. */
	public void stop(boolean hideNotification) {
		utteranceId = null;
		if (tts != null) tts.stop();
		boolean wasReading = sentence != null;
		sentence = null;
		EpubDocument doc = BookPlayer.getInstance().getEpubDocument();
		if (wasReading && doc != null) doc.clearSelection();
		if (command != COMMAND_NONE) setCommand(COMMAND_STOP);
		if (hideNotification) unbindNotification();
	}

	public void destroy() {
		stop(true);
		if (receiverRegistered) {
			context.unregisterReceiver(notificationReceiver);
			receiverRegistered = false;
		}
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		ready = false;
		command = COMMAND_NONE;
	}

	/**
	 * Changes the voice. A paused reading goes on with the new voice from the start of its
	 * sentence.
	 */
	public void changeSpeaker(int lang, int spk) throws TTSException {
		this.lang = lang;
		this.spk = spk;
		if (ready) applyVoice();
		restartSentence();
	}

	/** Changes the speed (percent, 100 normal); a paused reading goes on at the new speed. */
	public void setSpeed(int speed) {
		this.speed = speed;
		if (ready) tts.setSpeechRate(speed / 100f);
		restartSentence();
	}

	/**
	 * Reports the time read aloud since BookPlayer.ttsStartTime for the book, or for its serial
	 * or series volume.
	 */
	public void sendTTSPlayInfo(DownloadDTO book, SeriesDTO series, SerialSplitDTO serial) {
		if (serial != null) {
			BookPlayer.Companion.sendTTSPlayTime(book.getBook_num(), serial.getSplit_num(), serial.getFile_type());
		} else if (series != null) {
			BookPlayer.Companion.sendTTSPlayTime(series.getBook_num(), series.getSplit_num(), series.getFile_type());
		} else {
			BookPlayer.Companion.sendTTSPlayTime(book.getBook_num(), book.getSplit_num(), book.getFile_type());
		}
	}

	private void restartSentence() {
		if (!isPlaying() || sentence == null) return;
		setCommand(COMMAND_PLAY);
		speak();
	}

	private void setCommand(int command) {
		this.command = command;
		if (context == null) return;
		context.sendBroadcast(new Intent(BookPlayer.TTS_STATE_CHANGED));
		if (notificationBound && notificationService != null) {
			notificationService.updateNotificationPlayer();
		}
	}

	/**
	 * Speaks the current sentence, highlights it and turns the viewer to it. A sentence without
	 * text is passed over. Until the engine has started the sentence waits for it.
	 */
	private void speak() {
		if (command != COMMAND_PLAY || sentence == null) return;
		EpubDocument doc = BookPlayer.getInstance().getEpubDocument();
		if (doc == null) {
			stop(false);
			return;
		}
		String content = sentence.getContent();
		if (content != null) {
			showSentence(doc, sentence);
			doc.drawSelection(content, sentence.getStart(), sentence.getEnd(), 0, SENTENCE_COLOR, true);
		}
		if (!ready) return;
		String text = sentence.getText();
		utteranceId = "tts" + (++utteranceCount);
		if (text == null || text.trim().isEmpty()) {
			final String id = utteranceId;
			handler.post(new Runnable() {
				@Override
				public void run() {
					onSentenceDone(id);
				}
			});
			return;
		}
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	/** Loads the sentence's page when it is not the one on view. */
	private void showSentence(EpubDocument doc, SentenceText s) {
		String content = s.getContent();
		if (doc.isScrollView()) {
			if (!content.equals(doc.getContentName())) doc.loadObject(content, s.getStart());
			return;
		}
		int page = doc.getPage(content, s.getStart());
		boolean onView = content.equals(doc.getContentName()) && page == doc.getPage();
		if (doc.isTwoPageView() && content.equals(doc.getRightContentName()) && page == doc.getRightPage()) {
			onView = true;
		}
		if (!onView) doc.loadObject(content, s.getStart());
	}

	private void onSentenceDone(String id) {
		if (command != COMMAND_PLAY || id == null || !id.equals(utteranceId)) return;
		EpubDocument doc = BookPlayer.getInstance().getEpubDocument();
		SentenceText next = doc == null ? null : nextSentence(doc, sentence);
		if (next == null) {
			stop(false);
			return;
		}
		sentence = next;
		speak();
	}

	/**
	 * The sentence after s in its content, else the first sentence of the next spine item that
	 * has one. Null at the end of the book.
	 */
	static SentenceText nextSentence(EpubDocument doc, SentenceText s) {
		String content = s.getContent();
		SentenceText next;
		if (doc.isScrollView()) {
			next = doc.getSentence(content, doc.getOffset(content, s.getEnd()), s.getEnd());
		} else {
			next = doc.getSentence(content, doc.getPage(content, s.getEnd()), s.getEnd(), false);
		}
		if (next != null && next.getEnd() > s.getEnd()) return next;
		Spine spine = doc.getSpine();
		if (spine == null) return null;
		boolean after = false;
		for (ItemRef item : spine.getDatas()) {
			if (after) {
				next = doc.isScrollView() ? doc.getSentence(item.getHref(), 0, 0L)
						: doc.getSentence(item.getHref(), 0, 0L, false);
				if (next != null) return next;
			} else if (item.getHref().equals(content)) {
				after = true;
			}
		}
		return null;
	}

	/** Sets the language, speaker and speed; throws when the language has no voice. */
	private void applyVoice() throws TTSException {
		Locale locale = lang == LANG_ENGLISH ? Locale.US : Locale.KOREAN;
		int result = tts.setLanguage(locale);
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			throw new TTSException("선택한 언어의 음성이 없습니다.(" + locale.getDisplayLanguage() + ")");
		}
		Set<Voice> voices = tts.getVoices();
		if (voices != null) {
			List<Voice> list = new ArrayList<>();
			for (Voice voice : voices) {
				if (voice.getLocale().getLanguage().equals(locale.getLanguage()) && !voice.isNetworkConnectionRequired()) {
					list.add(voice);
				}
			}
			Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
			if (!list.isEmpty()) {
				int index = spk == SPK_HEAJIN ? 1 : 0;
				tts.setVoice(list.get(Math.min(index, list.size() - 1)));
			}
		}
		tts.setSpeechRate(speed / 100f);
	}

	private void showError(String message) {
		Context ui = naviUI != null ? naviUI : context;
		Toast.makeText(ui, message, Toast.LENGTH_LONG).show();
	}

	private final TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (tts == null) return;
					if (status != TextToSpeech.SUCCESS) {
						stop(false);
						showError("음성 엔진을 시작할 수 없습니다.");
						return;
					}
					// The engine is ready even when the language has no voice, so a voice picked later applies.
					ready = true;
					try {
						applyVoice();
					} catch (TTSException e) {
						stop(false);
						showError(e.getMessage());
						return;
					}
					speak();
				}
			});
		}
	};

	private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String id) {
		}

		@Override
		public void onDone(String id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onSentenceDone(id);
				}
			});
		}

		@Override
		public void onError(String id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (id == null || !id.equals(utteranceId)) return;
					stop(false);
					showError("음성 읽기에 실패하였습니다.");
				}
			});
		}
	};

	/** The notification's and media session's play button: pause or go on. */
	private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (command == COMMAND_PLAY) {
				pause(false);
				if (bookIntent != null) {
					DownloadDTO book = bookIntent.getParcelableExtra("book");
					if (book != null) {
						sendTTSPlayInfo(book, bookIntent.getParcelableExtra("series"), bookIntent.getParcelableExtra("serial"));
					}
				}
			} else if (command == COMMAND_PAUSE) {
				resume();
				BookPlayer.ttsStartTime = System.currentTimeMillis();
			}
		}
	};

	private void registerNotificationReceiver() {
		if (receiverRegistered) return;
		IntentFilter filter = new IntentFilter(BookPlayer.TTS_NOTIFICATION_PLAY);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(notificationReceiver, filter);
		}
		receiverRegistered = true;
	}

	private final ServiceConnection notificationConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof NotificationPlayerService.PlayerBinder) {
				notificationService = ((NotificationPlayerService.PlayerBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			notificationService = null;
		}
	};

	private void bindNotification() {
		if (notificationBound) return;
		Intent intent = new Intent(context, NotificationPlayerService.class);
		if (bookIntent != null && bookIntent.getExtras() != null) intent.putExtras(bookIntent.getExtras());
		intent.putExtra("isAudioBook", false);
		notificationBound = context.bindService(intent, notificationConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindNotification() {
		if (!notificationBound) return;
		context.unbindService(notificationConnection);
		notificationBound = false;
		notificationService = null;
	}
}
