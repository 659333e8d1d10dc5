/*
 * Turns recognized speech into a yes or no dismiss decision; every rule compares text that
 * normalize has lowercased and stripped of spaces and punctuation. The two arrays are constant and
 * only read, and the first rule that matches ends the check.
 */
package kr.obneren.app;

/**
 * 알람 음성 명령을 한곳에서 판단한다.
 *
 * STT 결과를 normalize(공백/특수문자 제거)한 뒤
 * 정확히 일치하는 명령, 포함된 명령, 알람 단어와 중지 단어의 조합 순으로 판단한다.
 */
public final class NativeAlarmVoiceCommands {
    /**
     * Compared with the whole normalized text, so entries must be lowercase and free of spaces.
     * "OK!" normalizes to "ok" and matches, but "ok thanks" becomes "okthanks" and matches no
     * rule.
     */
    private static final String[] EXACT_COMMANDS = new String[] {
        "ok", "okay", "\uc624\ucf00\uc774", "\uc624\ucf00", "\uc624\ub77c\uc774",
        "\ud655\uc778", "\ud655\uc778\ud588\uc5b4", "\ud655\uc778\ud588\uc5b4\uc694",
        "\uc54c\uc558\uc5b4", "\uc54c\uc558\uc5b4\uc694", "\uc54c\uaca0\uc5b4", "\uc54c\uaca0\uc5b4\uc694",
        "\uc54c\uc558\uc2b5\ub2c8\ub2e4", "\uc54c\uaca0\uc2b5\ub2c8\ub2e4",
        "\ub410\uc5b4", "\ub410\uc5b4\uc694", "\ub410\ub2e4", "\ub418\uc5c8\uc5b4", "\ub418\uc5c8\uc5b4\uc694",
        "\uc88b\uc544", "\uadf8\ub9cc", "\uba48\ucdb0", "\uba48\ucd94\uc5b4", "\uc911\uc9c0", "\ud574\uc81c",
        "\uaebc", "\uaebc\uc918", "\ub044\uae30", "\ub05d", "\ub05d\ub0b4", "\uc644\ub8cc",
        "\ub2eb\uc544", "\ub2eb\uae30", "\uc5ec\uae30\uae4c\uc9c0"
    };

    /**
     * Matched as substrings anywhere in the normalized text, so extra words around an entry are
     * allowed. Entries have no spaces because normalize removes them.
     */
    private static final String[] CONTAINS_COMMANDS = new String[] {
        "\uc54c\ub9bc\ud574\uc81c", "\uc54c\ub78c\ud574\uc81c", "\uc54c\ub9bc\ub044", "\uc54c\ub78c\ub044",
        "\uc54c\ub9bc\uaebc", "\uc54c\ub78c\uaebc", "\uc54c\ub9bc\uaebc\uc918", "\uc54c\ub78c\uaebc\uc918",
        "\uc54c\ub9bc\ub05d", "\uc54c\ub78c\ub05d", "\uc54c\ub9bc\uba48", "\uc54c\ub78c\uba48",
        "\uc54c\ub9bc\uba48\ucdb0", "\uc54c\ub78c\uba48\ucdb0", "\uc54c\ub9bc\uadf8\ub9cc", "\uc54c\ub78c\uadf8\ub9cc",
        "\uc54c\ub9bc\ub2eb", "\uc54c\ub78c\ub2eb", "\uc54c\ub9bc\uc911\uc9c0", "\uc54c\ub78c\uc911\uc9c0",
        "\uc54c\ub9bc\uc644\ub8cc", "\uc54c\ub78c\uc644\ub8cc",
        "\uc18c\ub9ac\ub044", "\uc18c\ub9ac\uaebc", "\uc18c\ub9ac\uadf8\ub9cc",
        "\uc74c\uc131\ub044", "\uc74c\uc131\uaebc", "\uc74c\uc131\uadf8\ub9cc",
        "\uadf8\ub9cc\ub9d0\ud574", "\uadf8\ub9cc\ud574", "\uadf8\ub9cc\uc6b8\ub824", "\uc548\uc6b8\ub824",
        "\uc6b8\ub9ac\uc9c0\ub9c8", "\uc870\uc6a9\ud788\ud574",
        "\uba48\ucdb0\uc918", "\uba48\ucd94\uc5b4\uc918", "\uc911\uc9c0\ud574", "\uc911\uc9c0\ud574\uc918",
        "\ud574\uc81c\ud574", "\ud574\uc81c\ud574\uc918",
        "\ub05d\ub0b4\uc918", "\ub2eb\uc544\uc918", "\uc644\ub8cc\ud574", "\uc644\ub8cc\ud574\uc918"
    };

    private NativeAlarmVoiceCommands() {
    }

    /**
     * Null becomes empty. Whitespace is removed, then every character outside ASCII letters,
     * digits and the Hangul syllable range U+AC00–U+D7A3 is dropped, so "  OK, okay! " becomes
     * "okokay". The final trim changes nothing.
     */
    public static String normalize(String text) {
        String src = text == null ? "" : text;
        return src.toLowerCase()
            .replaceAll("\\s+", "")
            .replaceAll("[^0-9a-zA-Z\uac00-\ud7a3]", "")
            .trim();
    }

    /** STT 결과가 알람 종료/해제 명령인지 판단한다. */
    public static boolean isDismissCommand(String rawText) {
        String text = normalize(rawText);
        // Input that was only spaces or punctuation normalizes to empty and is never a command.
        if (text.length() == 0) return false;

        for (String cmd : EXACT_COMMANDS) {
            if (text.equals(cmd)) return true;
        }
        for (String cmd : CONTAINS_COMMANDS) {
            if (text.contains(cmd)) return true;
        }

        // Fallback for phrasings not in the lists: any one of these three words together with any
        // one of the eight fragments below, in any order or position, counts as a dismiss.
        boolean hasAlarmWord = text.contains("\uc54c\ub9bc") || text.contains("\uc54c\ub78c") || text.contains("\uc18c\ub9ac");
        boolean hasStopWord = text.contains("\ud574\uc81c")
            || text.contains("\uaebc")
            || text.contains("\ub044")
            || text.contains("\uba48")
            || text.contains("\uadf8\ub9cc")
            || text.contains("\ub05d")
            || text.contains("\uc911\uc9c0")
            || text.contains("\uc644\ub8cc");
        if (hasAlarmWord && hasStopWord) return true;

        // 14자 이하의 짧은 확인 응답 보조 판단.
        if ((text.contains("\uc54c\uc558") || text.contains("\uc54c\uaca0") || text.contains("\ud655\uc778") || text.contains("\ub410") || text.contains("\ub418\uc5c8")) && text.length() <= 14) {
            return true;
        }
        return false;
    }
}
