/*
 * Relays speech-recognizer events to NativeAlarmOverlayService: status updates, partial and final
 * results passed to handleRecognitionResults, and a fresh listening session after an error (600
 * ms) or a final result with no command (300 ms).
 */
package kr.obneren.app;

import android.os.Bundle;
import android.speech.RecognitionListener;

class RecognitionCallback implements RecognitionListener {
  final NativeAlarmOverlayService service;

  RecognitionCallback(NativeAlarmOverlayService service) {
    this.service = service;
  }

  @Override
  public void onReadyForSpeech(Bundle params) {
    if (service.statusText != null) {
      service.statusText.setText("듣는 중: 알림 해제 / 알았어 / 확인 / 됐어");
    }
  }

  @Override public void onBeginningOfSpeech() {
    if (service.statusText != null) {
      service.statusText.setText("듣고 있습니다...");
    }
  }

  @Override public void onRmsChanged(float rmsdB) {}
  @Override public void onBufferReceived(byte[] buffer) {}
  @Override public void onEndOfSpeech() {}

  @Override
  public void onError(int error) {
    // Once destroyed is set, errors no longer restart listening, which ends the loop.
    if (service.destroyed || service.statusText == null) {
      return;
    }
    service.statusText.setText("음성 인식 재시도: " + error);
    service.releaseRecognizer();
    // The retry goes on the status view's queue, not the service handler that onDestroy clears.
    service.statusText.postDelayed(() -> service.startVoiceRecognition(), 600);
  }

  @Override
  public void onResults(Bundle results) {
    // Restart listening when no dismiss command was recognized
    if (!service.handleRecognitionResults(results) && !service.destroyed && service.statusText != null) {
      service.releaseRecognizer();
      service.statusText.postDelayed(() -> service.startVoiceRecognition(), 300);
    }
  }

  @Override
  public void onPartialResults(Bundle partialResults) {
    // A match here dismisses early; with no match, nothing restarts, because onResults still
    // follows.
    service.handleRecognitionResults(partialResults);
  }

  @Override public void onEvent(int eventType, Bundle params) {}
}
