/*
 * Passes SpeechRecognizer callbacks back into FloatingAiVoiceActivity, updating its status line
 * and transcript. Partial results are shown merged with earlier text but not stored. Final results
 * are merged into the owner's recognizedText and either submitted or followed by another listening
 * round after 450 ms, up to four attempts. An error submits any text already gathered and
 * otherwise closes the screen.
 */
package kr.obneren.app;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.widget.Toast;

class SpeechListener implements RecognitionListener {
  final FloatingAiVoiceActivity owner;

  SpeechListener(FloatingAiVoiceActivity owner) {
    this.owner = owner;
  }

  @Override public void onReadyForSpeech(Bundle params) { owner.setStatus(owner.attemptCount <= 1 ? "말씀하세요." : "계속 말씀하세요."); }
  @Override public void onBeginningOfSpeech() { owner.setStatus("듣고 있습니다."); }
  @Override public void onRmsChanged(float rmsdB) {}
  @Override public void onBufferReceived(byte[] buffer) {}
  @Override public void onEndOfSpeech() { owner.setStatus("잠시 확인 중입니다."); }
  @Override public void onEvent(int eventType, Bundle params) {}

  @Override
  public void onPartialResults(Bundle partialResults) {
    String partial = owner.pickBestResult(partialResults);
    // The merged partial text is only displayed; recognizedText changes only in onResults.
    owner.showTranscript(owner.mergeTranscript(owner.recognizedText, partial));
  }

  @Override
  public void onError(int error) {
    // Any recognizer error, timeouts included, ends the session: earlier rounds' text is sent
    // rather than lost.
    if (owner.recognizedText.trim().length() > 0) {
      owner.submitCommand(owner.recognizedText, true);
      return;
    }
    owner.setStatus("다시 말씀해 주세요.");
    Toast.makeText(owner, "다시 한 번 말씀해 주세요.", Toast.LENGTH_SHORT).show();
    owner.finish();
  }

  @Override
  public void onResults(Bundle results) {
    String best = owner.pickBestResult(results);
    owner.recognizedText = owner.mergeTranscript(owner.recognizedText, best);
    owner.showTranscript(owner.recognizedText);

    // Empty only when no round so far produced any text.
    if (owner.recognizedText.length() == 0) {
      Toast.makeText(owner, "말씀을 알아듣지 못했습니다.", Toast.LENGTH_SHORT).show();
      owner.finish();
      return;
    }

    // 명령 종료어가 확인되지 않았으면 시도 횟수 안에서 SpeechRecognizer를 다시 시작한다.
    if (!owner.isCompleteCommand(owner.recognizedText) && owner.attemptCount < 4) {
      owner.setStatus("명령이 끝나지 않았으면 계속 말씀하세요.");
      owner.handler.postDelayed(() -> {
        // Skips the restart if the command was sent while the delay ran.
        if (!owner.forwarding) owner.startRecognizer();
      }, 450);
      return;
    }

    // Reached when the text looks finished or four attempts were used.
    owner.submitCommand(owner.recognizedText, true);
  }
}
