/*
 * Turns chat messages into spoken audio by running Android TextToSpeech engines that write each
 * message as a series of WAV files. speak() drives the process: it starts an engine, and the
 * engine's onInit callback calls speak() again. Each call splits the message into short text
 * segments. Each segment is synthesized to a file, and the utterance-done callback queues the next
 * one until the queue is empty. With auto-detect on, Firebase language identification picks the
 * voice first. It also updates per-tag language statistics, which are held in a static list and
 * saved through DbManager. One message is processed at a time, and progress is tracked by
 * currentMessage, ready and a 15 s timeout.
 */
package com.lorrovex;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;
import com.google.firebase.ml.naturallanguage.languageid.IdentifiedLanguage;
import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Acts as the init listener of every TextToSpeech engine it creates, so onInit always refers to
 * the engine stored in tts.
 */
public class AudioFiles implements TextToSpeech.OnInitListener {

	/**
	 * A voice choice made of an engine package, a language and a country; toString returns only
	 * displayName, which is what logs show.
	 */
	public static class Language implements Serializable {
		static final long serialVersionUID = 1L;
		public Language() {}
		public Language(String displayName, String engine, String language, String country) {
			this.displayName = displayName;
			this.engine = engine;
			this.language = language;
			this.country = country;
		}
		String displayName = "";
		String engine = "";
		String language = "";
		String country = "";
		public String toString() {
			return displayName;
		}
		/**
		 * Ignores displayName, so two entries with different labels but the same engine, language
		 * and country are equal.
		 */
		public boolean equals(Object other) {
			if (!(other instanceof Language))
				return false;

			Language that = ((Language)other);
			return engine.contentEquals(that.engine) &&
					language.equals(that.language) && country.contentEquals(that.country);
		}
	}

	/**
	 * Per-channel speech options, reached through playable.settings.getTtsSettings() for the
	 * message being spoken.
	 */
	public static class TtsSettings implements Serializable {
		static final long serialVersionUID = 1L;
		boolean autoDetect = true;
		List<Language> candidateLanguages = new LinkedList<>();
		Language defaultLanguage = new Language();
		boolean speakHeader = true;
		boolean speakHeaderIfUnread = true;
		boolean speakName = true;
		boolean splitLongText = true; //if true read the message text, at most maxWords words
		int maxWords = 40;
		boolean removeSeparators = true;

		/**
		 * langCode is compared as given, so it should already be in the form
		 * Logger.getLanguageCode returns.
		 */
		public boolean supportsLanguage(String langCode) {
			for (Language language : candidateLanguages) {
				String candidateCode = Logger.getLanguageCode(language.language);
				if (langCode.equals(candidateCode))
					return true;
			}
			return false;
		}

		/**
		 * Returns the first candidate whose normalized code matches, or null; supportsLanguage is
		 * true exactly when this is non-null.
		 */
		public Language findLanguage(String langCode) {
			for (Language language : candidateLanguages) {
				String candidateCode = Logger.getLanguageCode(language.language);
				if (langCode.equals(candidateCode))
					return language;
			}
			return null;
		}
	}
	
	/**
	 * Numbers the files of the current message; reset to 0 in speak() and incremented before each
	 * file, giving id-1.wav, id-2.wav and so on.
	 */
	private int splitIndex;
	/**
	 * Counts consecutive setLanguage failures and is reset to 0 after the next success.
	 */
	int failedAttempts;
	/**
	 * File being written by the running synthesis; onSplitDone reads it.
	 */
	private File currentAudioFile;
	/**
	 * Message being processed; null when idle or after an error.
	 */
	private MatchRule currentMessage;

	/** per channel/group language statistics.
	 *  tracks language use and accumulated detection confidence per language **/
	public static class LanguageUsage implements Serializable {
		static final long serialVersionUID = 1L;
		long lastUsedTime;
		String tag;
		/**
		 * Maps language code to accumulated detection confidence; candidate languages start at 0.
		 */
		Map<String, Float> usageScores = new HashMap<>();

		public LanguageUsage(String tag) {
			this.tag = tag;
		}
		/**
		 * Seeds missing languages with 0 and keeps existing scores. Keys are the raw language
		 * field, not normalized.
		 */
		public void addVoiceLanguages(List<Language> languages) {
			for (Language language : languages) {
				if (!usageScores.containsKey(language.language)) {
					usageScores.put(language.language, 0f);
				}
			}
		}

		/**
		 * Normalizes the code first, so the score lands on the same key that the lookups compare
		 * against.
		 */
		public void addConfidence(IdentifiedLanguage identifiedLanguage) {
			String langCode = Logger.getLanguageCode(identifiedLanguage.getLanguageCode());
			Float currentValue = usageScores.get(langCode);
			if (currentValue == null) {
				currentValue = 0f;
			}
			float newValue = currentValue + identifiedLanguage.getConfidence();
			usageScores.put(langCode, newValue);
		}

		/**
		 * Sorts by score, highest first. For example, {de:1.2, en:0.4, fr:0} gives de, en, fr.
		 * Equal scores keep HashMap iteration order, because the sort is stable.
		 */
		public List<String> getRankedLanguages() {
			Set<Map.Entry<String, Float>> entries = usageScores.entrySet();
			List<Map.Entry<String, Float>> entryList = new ArrayList<>(entries);
			Collections.sort(entryList, new Comparator<Map.Entry<String, Float>>() {
				@Override
				public int compare(Map.Entry<String, Float> entry1, Map.Entry<String, Float> entry2) {
					return Float.compare(entry2.getValue(), entry1.getValue());
				}
			});
			List<String> rankedLanguages = new ArrayList<>();
			for (Map.Entry<String, Float> entry : entryList) {
				rankedLanguages.add(entry.getKey());
			}
			return rankedLanguages;
		}
	}

	/**
	 * Shared by all instances; null until loaded, and set back to null by shutdownTts.
	 */
	private static ArrayList<LanguageUsage> languageUsage;

	/**
	 * Loads only when the list is null, with an empty list as the fallback. Callers must run it
	 * before getLanguageUsage, which iterates the list without a null check.
	 */
	private static void loadLanguageUsage() {
		if (languageUsage == null) {
			FileStore<ArrayList, LanguageUsage> store = new FileStore<>(LANGSUSE_DB_FILE, ArrayList.class, LanguageUsage.class, new ArrayList<LanguageUsage>());
			languageUsage = store.load();
		}
	}

	/**
	 * Skips saving when nothing is loaded or the list is empty, so an empty list never replaces
	 * the stored one.
	 */
	private static void saveLanguageUsage() {
		if (languageUsage != null && !languageUsage.isEmpty()) {
			DbManager.queueSave(LANGSUSE_DB_FILE, languageUsage);
		}
	}

	/**
	 * Linear search by tag. A missing tag gets a new entry appended, so each tag appears at most
	 * once.
	 */
	private static LanguageUsage getLanguageUsage(String tag, TtsSettings ttsSettings) {
		LanguageUsage currentUsage = null;
		for (LanguageUsage usage : languageUsage) {
			if (usage.tag.equals(tag)) {
				currentUsage = usage;
				break;
			}
		}
		if (currentUsage == null) {
			currentUsage = new AudioFiles.LanguageUsage(tag);
			languageUsage.add(currentUsage);
		}
		//make sure every candidate language has an entry
		currentUsage.addVoiceLanguages(ttsSettings.candidateLanguages);

		//update time stamp
		currentUsage.lastUsedTime = System.currentTimeMillis();

		return currentUsage;
	}

	private TextToSpeech tts = null;
	private Context context;
	private Language selectedLanguage;
	/**
	 * Message the current selectedLanguage was detected for; isCurrentLanguage compares against it
	 * by identity.
	 */
	private MatchRule detectedMessage;

	public AudioFiles(Context context) {
		this.context = context;
		loadLanguageUsage();
	}

	/**
	 * With auto-detect on, the engine is created later, in the success callback of detectLanguage.
	 * Otherwise the default language's engine is created at once. Either way, onInit continues the
	 * work.
	 */
	private void startTtsEngine() {
		TtsSettings ttsSettings = currentMessage.playable.settings.getTtsSettings();
		if (ttsSettings.autoDetect)
			detectLanguage(currentMessage);
		else {
			//use selected language and voice
			selectedLanguage = ttsSettings.defaultLanguage;
			tts = new TextToSpeech(context, this, selectedLanguage.engine);
		}
	}

	/**
	 * With auto-detect on, the language holds only for the message it was detected for.
	 */
	private boolean isCurrentLanguage() {
		TtsSettings ttsSettings = currentMessage.playable.settings.getTtsSettings();
		if (ttsSettings.autoDetect)
			return currentMessage == detectedMessage;
		// Compares only the engine package; a change of language or country with the same engine
		// keeps the running engine.
		return ttsSettings.defaultLanguage.engine.contentEquals(selectedLanguage.engine);
	}

	/**
	 * True after a successful init and after a message finishes; false while segments are being
	 * synthesized and after shutdown.
	 */
	private boolean ready;
	/**
	 * Uptime of the last progress (start, init, finished segment). isTimedOut measures against it.
	 */
	private long lastTimestamp;

	/**
	 * On initialize listener for TextToSpeech,
	 */
	@Override
	synchronized public void onInit(int init) {
		try {
			Logger.logDebug(this, "TTS onInit (" + Thread.currentThread().getId() + ")");
			if (init != TextToSpeech.SUCCESS) {
				onTtsError("initilization failed");
				return;
			}
			updateTimestamp();
			ready = true;
			// Resumes the message that started the engine.
			speak(currentMessage);
		}
		catch (Exception e) { Logger.logError(e); }
	}

	/**
	 * Entry point, called repeatedly. A null engine starts one and returns. A busy engine, or a
	 * message already started, returns without action. The timeout check runs first, so a gap of
	 * more than 15 s since the last progress, even when idle, shuts the engine down; the next call
	 * then restarts it.
	 */
	public synchronized void speak(MatchRule message) {
		try {
			if (tts == null) {
				updateTimestamp();
				currentMessage = message;
				startTtsEngine();
				return;
			}
			//wait until free; a synthesis that stalls times out too
			if (isTimedOut() || !ready)
				return;
			if (message.playable.started)
				return;
			currentMessage = message;

			// With auto-detect on, each new message differs from detectedMessage, so every message
			// restarts the engine and runs detection again.
			if (!isCurrentLanguage()) {
				//restart with required language/voice
				shutdownTts();
				startTtsEngine();
				return;
			}
			
			//Try to set language and see if it works
			int result = tts.setLanguage(new Locale(selectedLanguage.language, selectedLanguage.country));
			// Keeps ready true and leaves started unset, so a later speak() call can retry the
			// same message.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				failedAttempts++;
				Logger.logDebug(this, "TTS: This Language is not supported (" + failedAttempts + ")");
				//wait until next message to try again
				return;
			}
			// The order matters: started is set before any segment is queued, so repeated speak()
			// calls for this message return early.
			failedAttempts = 0;
			updateTimestamp();
			ready = false;
			splitIndex = 0;
			currentMessage.playable.started = true;
			splitIntoSegments(currentMessage);

			// onDone runs once per synthesized file and chains to the next segment. Any exception
			// there or in onError ends the message as failed.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				public void onStart(String arg0) { }
				public void onDone(String arg0) {
					try { onSplitDone(); }
					catch (Exception e) { onTtsError("onDone()"); Logger.logError(e); }}
				public void onError(String arg0) {
					onTtsError("onError()");
				}
			});

			synthesizeNextSplit();
		}
		catch (Exception e) {
			onTtsError("synthesizeMessage(MMessage messageToSynt)");
			Logger.logError(e);
		}
	}

	/**
	 * Accepts the file only if it lasts between 0 ms and just under 2 minutes. getAudioDurationMs
	 * returns 0 when it cannot read the file.
	 */
	synchronized public void onSplitDone() throws IOException {
		updateTimestamp();
		int durationMs = getAudioDurationMs(context, currentAudioFile);
		if (durationMs < 0 || durationMs >= 1000 * 60 * 2) {
			//too long or broken file
			Logger.logDebug(this, "!!!TTS onDone (" + Thread.currentThread().getId() + "): " + currentAudioFile.getName() +
					" - " + durationMs + 
					"/"  + currentAudioFile.length());
		}
		else {
			// Each accepted file adds its length plus 400 ms; for example, files of 1500 and 2300
			// ms give 4600.
			currentMessage.playable.duration += durationMs + 400;
			currentMessage.playable.addAudioFile(currentAudioFile);
			Logger.logDebug(this, "TTS onDone (" + Thread.currentThread().getId() + "): " + currentAudioFile.getName() +
				" - " + durationMs + 
				"/"  + currentAudioFile.length());
		}

		// Continues whether or not the file was accepted.
		synthesizeNextSplit();
	}

	/**
	 * Takes the next queued segment and writes it to its own file; the onDone callback brings
	 * control back here.
	 */
	synchronized private void synthesizeNextSplit() {
		String textToSpeak = currentMessage.playable.pollSegment();
		// An empty queue ends the message: it is marked failed if no file was accepted, otherwise
		// completed. The engine is then freed for the next speak().
		if (textToSpeak == null) {
			//message complete
			if (!currentMessage.playable.hasAudioFiles())
				currentMessage.playable.failed = true;
			else
				currentMessage.playable.completed = true;
			currentMessage = null;
			ready = true;
			return;
		}

		//save file to disk
		splitIndex++;
		File dir = context.getDir("ttstemp", Context.MODE_PRIVATE);
		// Names start with the message id, which lets deleteTempFiles remove one message's files
		// by prefix.
		currentAudioFile = new File(dir, currentMessage.getId() + "-" + splitIndex +".wav");

		Logger.logDebug(this, "TTS synthesizeNextSplit (" + Thread.currentThread().getId() + "): " + textToSpeak);
		// The file name doubles as the utterance id passed to the progress listener.
		if (tts.synthesizeToFile(textToSpeak, null, currentAudioFile, currentAudioFile.getName()) == TextToSpeech.ERROR)
			onTtsError("tts.synthesizeToFile");
	}

	/**
	 * Marks the current message failed, drops its remaining segments and shuts the engine down, so
	 * the next speak() starts from scratch.
	 */
	synchronized private void onTtsError(String reason) {
		try {
			if (currentMessage != null) {
				currentMessage.playable.clearSegments();
				currentMessage.playable.failed = true;
				currentMessage = null;
			}
			shutdownTts();
			// Thrown and caught at once, so the reason is logged through Logger.logError together
			// with a stack trace.
			throw new RuntimeException("TTS error: " + reason);
		}
		catch (Exception e) { Logger.logError(e); }
	}

	public synchronized void shutdownTts() {
		if (tts != null) {
			tts.stop();
	        tts.shutdown();
			tts = null;
		}
		// Drops the cached statistics, so the next detection reloads them from storage.
		languageUsage = null;
		ready = false;
	}

	private synchronized void updateTimestamp() {
		lastTimestamp = SystemClock.uptimeMillis();
	}

	/**
	 * Has a side effect: when more than 15 000 ms have passed, it calls onTtsError before
	 * returning true.
	 */
	private synchronized boolean isTimedOut() {
		final long TIMEOUT_MS = 1000 * 15;
		if (SystemClock.uptimeMillis() - lastTimestamp > TIMEOUT_MS) {
			onTtsError("timed out");
			return true;
		}
		return false;
	}

	/**
	 * Builds the spoken text, cuts it at punctuation into pieces of roughly 50 to 100 characters,
	 * and queues them on the message.
	 */
	private void splitIntoSegments(MatchRule message) {
		String text = "";
		TtsSettings ttsSettings = message.playable.settings.getTtsSettings();
		// With speakHeaderIfUnread set, the header is spoken only for unread messages.
		if (ttsSettings.speakHeader) {
			if (!ttsSettings.speakHeaderIfUnread)
				text = message.getHeader();
			else if (message.isUnread())
				text = message.getHeader();
		}
		// A header already chosen is replaced by the short name; with no header, the sender's full
		// name is used.
		if (ttsSettings.speakName) {
			if (text.length() > 0)
				text = message.getShortName();
			else
				text = message.getSender().getName();
		}
		if (text.length() > 0)
			text = text + ". ";
		// The message body is spoken only when splitLongText is set, and then cut to maxWords
		// words.
		if (ttsSettings.splitLongText) {
			String messageText = message.getText();
			if (ttsSettings.removeSeparators) {
				for (String separator : EmojiParser.extractEmojis(messageText)) {
					// The lookbehind with limit 2 keeps the first occurrence of the separator and
					// turns later ones into spaces. The separator is quoted for the regex.
					String[] splits = messageText.split("(?<=" + Pattern.quote(separator) + ")", 2);
					// For example, "a❤b❤c" becomes "a❤b c". If the separator occurs only once, the
					// second part has nothing to replace.
					if (splits.length == 2) {
						messageText = splits[0] + splits[1].replace(separator, " ");
					}
				}
			}
			String[] words = messageText.split(" +");
			StringBuilder sb = new StringBuilder();
			// Takes the smaller of the word count and maxWords; 55 words with maxWords 40 keeps
			// the first 40.
			int maxWords = words.length > ttsSettings.maxWords ? ttsSettings.maxWords : words.length;
			for (int i = 0; i < maxWords; i++) {
				sb.append(words[i]).append(" ");
			}
			text += sb.toString();
		}

		// The lookbehind keeps each punctuation mark at the end of its piece, so "Hi. How are
		// you?" splits into "Hi." and " How are you?".
		String[] splits = text.split("(?<=\\p{Punct})");
		StringBuilder sb = new StringBuilder();
		nextSplit:
		for (int i = 0; i < splits.length; i++) {
			String str = splits[i];
			// A piece that would push the buffer past 100 characters is fed in word by word. As
			// soon as the buffer passes 50 characters it is queued.
			if (sb.length() + str.length() > 100) {
				//break long sentences up on whitespace
				int sbLength = sb.length();
				for (String word : str.split(" ")) {
					sb.append(word).append(" ");
					if (sb.length() > 50) {
						Logger.logDebug(this, sb.toString());
						int segmentLength = sb.length();
						message.playable.enqueueSegment(sb.toString());
						sb = new StringBuilder();
						//retry with the remainder of this split
						splits[i] = str.substring (segmentLength - sbLength, str.length());
						i--;
						continue nextSplit;
					}
				}
			}
			// Short pieces are joined until the buffer passes 50 characters.
			sb.append(str).append(" ");
			if (sb.length() > 50) {
				Logger.logDebug(this, sb.toString());
				message.playable.enqueueSegment(sb.toString());
				sb = new StringBuilder();
			}
		}
		// Queues what is left, which may be shorter than 50 characters.
		if (sb.length() > 0) {
			Logger.logDebug(this, sb.toString());
			message.playable.enqueueSegment(sb.toString());
		}
	}

	/**
	 * Compute the duration of audio file in milliseconds.
	 */
	public static int getAudioDurationMs(Context context, File file) throws IOException {
		// Reads the duration in milliseconds from the file's metadata, and always releases the
		// retriever.
		MediaMetadataRetriever retriever = null;
		try {
			Uri uri = Uri.parse(file.getAbsolutePath());
			if (uri == null)
				throw new Exception("uri=null");
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(context, uri);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return Integer.parseInt(duration);
		}
		catch(Exception ex) {
			Logger.logError(ex);
			// Any failure, including a missing or non-numeric duration, gives 0 instead of an
			// exception.
			return 0;
		}
		finally {
			if (retriever != null)
				retriever.release();
		}
	}

	/**
	 * Delete all files starting with prefix in temporary folder
	 */
	public static void deleteTempFiles(Context context, String prefix) {
		// A null prefix deletes every file in the temp folder; a message id plus "-" deletes that
		// message's segment files.
		File dir = context.getDir("ttstemp", Context.MODE_PRIVATE);
		for (File file  : dir.listFiles()) {
			if (file.isFile()) {
				if (prefix == null || file.getName().startsWith(prefix))
					file.delete();
			}
		}
	}

	/**
	 * This is async
	 */
	public void detectLanguage(final MatchRule message) {

    	// Returns at once. Success picks a language and creates the engine; failure or an empty
    	// result goes through onTtsError.
    	FirebaseLanguageIdentification languageIdentifier =
				FirebaseNaturalLanguage.getInstance().getLanguageIdentification();
        languageIdentifier.identifyPossibleLanguages(message.getText())
				.addOnSuccessListener(new OnSuccessListener() {
			@Override
			public void onSuccess(Object identifiedLanguages) {
				onLanguagesIdentified((List<IdentifiedLanguage>) identifiedLanguages);
			}

			public void onLanguagesIdentified(List<IdentifiedLanguage> identifiedLanguages) {
				try {
					if (identifiedLanguages == null || identifiedLanguages.isEmpty())
						throw new RuntimeException("no identifiedLanguages");

					// Needed because shutdownTts may have cleared the static list since
					// construction.
					loadLanguageUsage();

					selectedLanguage = chooseLanguage(message, identifiedLanguages, getLanguageUsage(message.getTag(), message.playable.settings.getTtsSettings()));
					detectedMessage = message;

					// An empty language can come from the default-locale fallback in
					// chooseLanguage.
					if (selectedLanguage.language.isEmpty())
						onTtsError("no lang found");
					else
						tts = new TextToSpeech(context, AudioFiles.this, selectedLanguage.engine); //this wakes up object!

					// Saves here because chooseLanguage may have added confidence to the
					// statistics.
					saveLanguageUsage();
				}
				catch (Exception e) {
					onTtsError("");
					Logger.logError(e);
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				onTtsError("identifyPossibleLanguages failure.");
			}
		});
    }

	/**
	 * Picks a voice in three steps: the detected languages in list order, then the usage ranking,
	 * then the device locale. Only the first step updates the statistics.
	 */
	private static Language chooseLanguage(MatchRule message,
			List<IdentifiedLanguage> identifiedLanguages, LanguageUsage languageUsage) {
		TtsSettings ttsSettings = message.playable.settings.getTtsSettings();

		//chosen by lang id BUT cant choose languages with low confidence
		for (IdentifiedLanguage identifiedLang : identifiedLanguages) {
			float confidence = identifiedLang.getConfidence();
			// Results below 0.05 are skipped. Supported ones above 0.15 also add to the
			// statistics, while those between 0.05 and 0.15 are chosen without counting.
			if (confidence < 0.05f)
				continue;

			if (ttsSettings.supportsLanguage(Logger.getLanguageCode(identifiedLang.getLanguageCode()))) {
				if (confidence > 0.15f)
					languageUsage.addConfidence(identifiedLang); //update language use stats
				return ttsSettings.findLanguage(Logger.getLanguageCode(identifiedLang.getLanguageCode()));
			}
		}

		//fall back to languages from the use stats that were also detected
		List<String> rankedLanguages = languageUsage.getRankedLanguages();
		// Reached only when no supported language scored 0.05 or more. For example, with
		// identified [en 0.6, de 0.03] and only de as a candidate, de is found here.
		for (String rankedLanguage : rankedLanguages) {
			if (!containsLanguage(rankedLanguage, identifiedLanguages))
				continue; //rank only existing languages

			if (ttsSettings.supportsLanguage(rankedLanguage))
				return ttsSettings.findLanguage(rankedLanguage);
		}

		//use default locale
		Locale locale = Locale.getDefault();
		// Uses a fixed engine package. The language is empty if the default locale has none, and
		// detectLanguage then reports an error.
		return new Language(locale.getDisplayName(),
				"com.google.android.tts",
				Logger.getLanguageCode(locale.getLanguage()), locale.getCountry());
	}

	/**
	 * Compares normalized codes, ignoring confidence.
	 */
	private static boolean containsLanguage(String langCode, List<IdentifiedLanguage> identifiedLanguages) {
		for (IdentifiedLanguage identifiedLang : identifiedLanguages) {
			if (langCode.equals(Logger.getLanguageCode(identifiedLang.getLanguageCode())))
				return true;
		}
		return false;
	}

	/**
	 * Runs the same detection and choice as speech, but only writes the result, the usage scores
	 * and each identified language with its confidence to the "autolang" test log.
	 */
	public static void logAutoLanguage(final MatchRule message) {
		final FirebaseLanguageIdentification languageIdentifier = FirebaseNaturalLanguage.getInstance().getLanguageIdentification();
 		Logger.testLog.logMessage("autolang", message);
     	languageIdentifier.identifyPossibleLanguages(message.getText())
				.addOnSuccessListener(new OnSuccessListener<List<IdentifiedLanguage>>() {
			@Override
			public void onSuccess(List<IdentifiedLanguage> identifiedLanguages) {
				try {
					if (identifiedLanguages == null || identifiedLanguages.isEmpty())
						throw new RuntimeException("no identifiedLanguages");

					loadLanguageUsage();
					LanguageUsage usage = getLanguageUsage(message.getTag(), message.playable.settings.getTtsSettings());
					Language bestMatch = chooseLanguage(message, identifiedLanguages, usage);
					Logger.testLog.log("autolang", "BestMatch=" + bestMatch);

					String str = "";
					for (Map.Entry<String, Float> entry : usage.usageScores.entrySet()) {
						str += entry.getKey() + ":" + entry.getValue() + ", ";
					}
					Logger.testLog.log("autolang", str);

					for (IdentifiedLanguage identifiedLang : identifiedLanguages)
						Logger.testLog.log("autolang", Logger.getLanguageCode(identifiedLang.getLanguageCode()) + " (" + identifiedLang.getConfidence() + ")");

					// Saved because chooseLanguage may have changed the scores.
					saveLanguageUsage();
				}
				catch (Exception e) { Logger.logError(e); }
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Logger.testLog.log("autolang", "testAutoLanguage failure.");
			}
		});
	}

	/**
	 * Per-message playback state: the text still to synthesize, the files already made, their
	 * total duration, and the started, completed and failed flags.
	 */
	public static class PlayableFile { 
		boolean started;
		boolean completed;
		boolean failed = false;
		long duration;
		/**
		 * Guarded by its own lock, separate from audioFiles.
		 */
		final LinkedList<String> pendingSegments = new LinkedList<>();
		/**
		 * Accepted files in the order they were synthesized.
		 */
		final LinkedList<File> audioFiles = new LinkedList<>();
		ChatChannelInfo settings;

		PlayableFile(ChatChannelInfo info) {
			settings = (ChatChannelInfo) Logger.deepCopy(info);
		}

		/**
		 * Trims first; blank segments are dropped, so the queue never holds empty text.
		 */
		void enqueueSegment(String segment) {
			segment = segment.trim();
			if (!segment.isEmpty())
				synchronized (pendingSegments) { pendingSegments.add(segment); }
		}

		String pollSegment() {
			synchronized (pendingSegments) {
				if (pendingSegments.size() > 0)
					return pendingSegments.removeFirst();
				else
					return null;				
			}
		}

		void clearSegments() {
			synchronized (pendingSegments) { pendingSegments.clear(); }
		}

		void addAudioFile(File file) {
			synchronized (audioFiles) { audioFiles.add(file); }
		}

		boolean hasAudioFiles() {
			synchronized (audioFiles) { return !audioFiles.isEmpty(); }
		}

		/**
		 * Returns files first in, first out, or null when none are left.
		 */
		File pollFile() {
			synchronized (audioFiles) {
				if (audioFiles.size() > 0)
					return audioFiles.removeFirst();
				else
					return null;				
			}
		}
	}
	/**
	 * Storage key shared by loading and saving the language statistics.
	 */
	private static final String LANGSUSE_DB_FILE = "LANGSUSE_DB_FILE";
}
