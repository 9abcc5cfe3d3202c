// Stand-in for the offline speech recogniser (grammar-based voice commands): no microphone; a run or
// test says a word with hear(), and a listening recogniser reports it when its grammar lists it.
package com.velterix.scene3d;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceRecognizer {

	public interface ResultCallback {
		void onResult(String word);
	}

	private static final List<VoiceRecognizer> listening = new ArrayList<VoiceRecognizer>();

	private final List<String> words;
	private ResultCallback listener;

	/** grammar: ABNF whose last rule lists the words, e.g. "$place1 =向前|向后|停止;". */
	public VoiceRecognizer(Context context, String grammar) {
		String rule = grammar.substring(grammar.lastIndexOf('=') + 1);
		rule = rule.substring(0, rule.indexOf(';') < 0 ? rule.length() : rule.indexOf(';'));
		words = Arrays.asList(rule.trim().split("\\|"));
	}

	/** A word is spoken. */
	public static void hear(String word) {
		for (VoiceRecognizer r : new ArrayList<VoiceRecognizer>(listening)) {
			if (r.listener != null && r.words.contains(word)) {
				r.listener.onResult(word);
			}
		}
	}

	public void setListener(ResultCallback listener) {
		this.listener = listener;
	}

	public void startListening() {
		if (!listening.contains(this)) {
			listening.add(this);
		}
	}

	public void stopListening() {
		listening.remove(this);
	}
}
