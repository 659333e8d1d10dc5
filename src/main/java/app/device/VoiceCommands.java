/*
 * Decides whether recognized speech text is one of a fixed set of commands. The text is normalized
 * first: lowercased, with whitespace and common ASCII and full-width punctuation removed. It is
 * then compared for equality with short phrases and by substring with longer ones, and the first
 * hit returns true.
 */
package app.device;

public abstract class VoiceCommands {

    /**
     * These must equal the whole normalized text, so "ok" does not fire inside longer text such as
     * "okaythen".
     */
    private static final String[] exactPhrases = new String[] {
            "ok", "okay",
            "오케이", "오케", "확인",
            "알았어", "알겠어", "알았습니다", "알겠습니다",
            "됐어", "됐다", "그만", "멈춰", "중지", "해제", "끄기",
            "끝", "끝내", "완료", "닫아", "닫기"
    };

    /**
     * Matched anywhere in the text; entries have no spaces because normalize strips them from the
     * input.
     */
    private static final String[] containsPhrases = new String[] {
            "알림해제", "알람해제", "알림끄", "알람끄",
            "알림끝", "알람끝", "알림멈", "알람멈", "알림그만", "알람그만",
            "알림닫", "알람닫", "소리끄", "소리그만", "음성끄", "음성그만",
            "그만말해", "그만해", "조용히해",
            "멈춰줘", "중지해", "해제해",
            "끝내줘", "닫아줘", "완료해"
    };

    public static boolean isCommand(String recognizedText) {
        String normalizedText = normalize(recognizedText);
        // Null, blank or punctuation-only input normalizes to empty and is rejected.
        if (normalizedText.length() == 0) {
            return false;
        }

        for (String phrase : exactPhrases) {
            if (normalizedText.equals(phrase)) {
                return true;
            }
        }

        // For example, "알림 해제해 줘!" normalizes to "알림해제해줘", which contains "알림해제".
        for (String phrase : containsPhrases) {
            if (normalizedText.contains(phrase)) {
                return true;
            }
        }

        return false;
    }

    public static String normalize(String text) {
        String normalizedText = (text == null) ? "" : text;

        // Lowercasing lets "OK" or "Okay" match the lowercase entries.
        normalizedText = normalizedText.toLowerCase();
        normalizedText = normalizedText.replaceAll("\\s+", "");
        normalizedText = normalizedText.replaceAll("[.,!?~。．，！？]", "");
        return normalizedText.trim();
    }
}
