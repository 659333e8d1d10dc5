/*
 * Exercises recording end to end with Robolectric. NativeRecordService is driven through a
 * ServiceController while a fake AudioRecord source reads from a queue of PCM blocks. The
 * resulting WAV file, status broadcasts and foreground notification are then inspected.
 * NativeRecordActivity's button flow is tested against the same service, and
 * NativeRecordWavHeader, NativeRecordSignalMeter and NativeRecordUploadBody are checked on their
 * own. run() sends each intent to one service instance per test, and tearDown destroys it.
 */
package kr.obneren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  private Application app;
  /** Blocks of PCM the fake microphone hands to the recorder, one per read. */
  private final ConcurrentLinkedQueue<byte[]> microphone = new ConcurrentLinkedQueue<>();
  /**
   * Stays null until the first run() so START, a second START and STOP in one test all reach the
   * same instance.
   */
  private ServiceController<NativeRecordService> service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The microphone is granted by default; the tests that need a denial revoke it themselves.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Each read hands out at most one queued block and returns 0 bytes when the queue is empty.
    // The whole block is copied regardless of size, so test blocks must fit the recorder's read
    // buffer.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        byte[] block = microphone.poll();
        if (block == null) return 0;
        System.arraycopy(block, 0, data, offset, block.length);
        return block.length;
      }
    });
  }

  @After
  public void tearDown() {
    if (service != null) service.destroy();
  }

  /**
   * Packs samples as 16-bit little-endian, two bytes each. The short cast wraps anything outside
   * −32768..32767.
   */
  private static byte[] pcm(int... samples) {
    ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int s : samples) buffer.putShort((short) s);
    return buffer.array();
  }

  /**
   * Polls up to 100 × 10 ms for the recorder thread to take the block, then waits 50 ms more so it
   * can write it. If the block is never taken, this returns after about 1 s without failing.
   */
  private void feedAndWait(byte[] block) throws InterruptedException {
    microphone.add(block);
    for (int i = 0; i < 100 && !microphone.isEmpty(); i++) Thread.sleep(10);
    Thread.sleep(50);
  }

  /**
   * Builds a START intent carrying mode and docType, with the token fixed to "t".
   */
  private static Intent start(String mode, String docType) {
    return new Intent(RuntimeEnvironment.getApplication(), NativeRecordService.class).setAction(NativeRecordService.ACTION_START)
        .putExtra("mode", mode).putExtra("docType", docType).putExtra("token", "t");
  }

  private void run(Intent intent) {
    // The service is created only on the first call; later intents go to the same instance.
    if (service == null) service = Robolectric.buildService(NativeRecordService.class, intent).create();
    service.withIntent(intent).startCommand(0, 1);
  }

  @Test
  public void recordsAWavWithTheModesGainAndASecondStartChangesNothing() throws Exception {
    run(start("tv", "broadcast"));
    assertTrue(NativeRecordService.isRecording());
    File file = NativeRecordService.getOutputFile();
    assertEquals(new File(app.getExternalFilesDir("recordings"), file.getName()), file);
    // The name is the docType followed by an eight-digit and a six-digit stamp.
    assertTrue(file.getName().matches("obneren_broadcast_\\d{8}_\\d{6}\\.wav"));
    assertEquals("OBNEREN TV 녹음 중", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
    // The first broadcast after start must be a status update with recording set to true.
    Intent status = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(NativeRecordService.ACTION_STATUS, status.getAction());
    assertTrue(status.getBooleanExtra("recording", false));

    feedAndWait(pcm(1000, -1000, 30000));
    // A START during recording must change neither the file nor the gain: the block fed after it
    // is still scaled by the tv gain.
    run(start("music", "music"));
    assertEquals(file, NativeRecordService.getOutputFile());
    feedAndWait(pcm(-32768, 1000));
    run(new Intent(app, NativeRecordService.class).setAction(NativeRecordService.ACTION_STOP));
    assertFalse(NativeRecordService.isRecording());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());

    byte[] wav = Files.readAllBytes(file.toPath());
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
    // The RIFF size is 36 plus the data bytes, and the 5 samples written take 10 bytes.
    assertEquals(36 + 10, header.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
    assertEquals(16, header.getInt(16));
    assertEquals(1, header.getShort(20));
    assertEquals(1, header.getShort(22));
    // Mono 16-bit at 48000 Hz gives a byte rate of 48000 × 1 × 2 = 96000 and a block align of 2.
    assertEquals(48000, header.getInt(24));
    assertEquals(96000, header.getInt(28));
    assertEquals(2, header.getShort(32));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
    assertEquals(10, header.getInt(40));
    // The tv gain scales 1000 to 1120, a factor of 1.12. 30000 × 1.12 = 33600 clamps to 32767, and
    // −32768 × 1.12 clamps to −32768.
    assertArrayEquals(pcm(1120, -1120, 32767, -32768, 1120), Arrays.copyOfRange(wav, 44, wav.length));

    // A repeated STOP reaches a new instance, which must leave the finished file as it is.
    Robolectric.buildService(NativeRecordService.class).create()
        .withIntent(new Intent(app, NativeRecordService.class).setAction(NativeRecordService.ACTION_STOP)).startCommand(0, 1);
    assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void withoutMicrophonePermissionItReportsAndStops() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // A denied microphone must show up both in the status message and in the broadcast's error
    // extra, and the service must stop itself.
    run(start("lecture", "lecture"));
    assertFalse(NativeRecordService.isRecording());
    assertEquals("마이크 권한이 필요합니다.", NativeRecordService.getStatusMessage());
    assertEquals("마이크 권한이 필요합니다.", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("error"));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  /**
   * Returns the first view of the type in TestSupport.views order, or null if there is none.
   */
  private static View find(View root, Class<?> type) {
    for (View view : TestSupport.views(root)) if (type.isInstance(view)) return view;
    return null;
  }

  @Test
  public void screenStartsAndStopsTheServiceAndShowsItsStatus() throws Exception {
    Intent open = new Intent(app, NativeRecordActivity.class).putExtra("mode", "meeting").putExtra("docType", "meeting").putExtra("token", "tok");
    NativeRecordActivity activity = Robolectric.buildActivity(NativeRecordActivity.class, open).setup().get();
    View root = activity.findViewById(android.R.id.content);
    Button button = (Button) find(root, Button.class);
    assertEquals("녹음 시작", button.getText().toString());

    // Robolectric records startService without running it, so the test hands the recorded intent
    // to run() itself. Idling the main looper then delivers the status broadcast to the screen.
    button.performClick();
    Intent startIntent = shadowOf(app).getNextStartedService();
    assertEquals(NativeRecordService.ACTION_START, startIntent.getAction());
    assertEquals("meeting", startIntent.getStringExtra("mode"));
    assertEquals("tok", startIntent.getStringExtra("token"));
    run(startIntent);
    ShadowLooper.idleMainLooper();
    assertEquals("녹음 중지", button.getText().toString());
    // No time passes in the test, so the elapsed counter still reads 00:00.
    assertEquals("00:00 녹음 중", ((TextView) find(root, TextView.class)).getText().toString());

    button.performClick();
    Intent stopIntent = shadowOf(app).getNextStartedService();
    assertEquals(NativeRecordService.ACTION_STOP, stopIntent.getAction());
    run(stopIntent);
    ShadowLooper.idleMainLooper();
    // After stop, the screen shows the saved file's absolute path.
    assertEquals("저장됨: " + NativeRecordService.getOutputFile().getAbsolutePath(), ((TextView) find(root, TextView.class)).getText().toString());
  }

  @Test
  public void screenAsksForTheMicrophoneFirst() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<NativeRecordActivity> controller = Robolectric.buildActivity(NativeRecordActivity.class).setup();
    View root = controller.get().findViewById(android.R.id.content);
    find(root, Button.class).performClick();
    // Robolectric records the runtime permission request as an activity started for result, with
    // the screen's request code 9531.
    assertEquals(9531, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    // The denial is delivered by hand; the screen must show the message and start no service.
    controller.get().onRequestPermissionsResult(9531, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("마이크 권한이 필요합니다.", ((TextView) find(root, TextView.class)).getText().toString());
    assertEquals(null, shadowOf(app).getNextStartedService());
  }

  @Test
  public void wavHeaderWritesSizesAndRefusesBadLengths() throws Exception {
    File file = File.createTempFile("header", ".wav");
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      // Writing at the start leaves the pointer after the 44-byte header. Writing from 1044
      // returns the pointer to 1044, so the header can be rewritten without moving the append
      // position.
      NativeRecordWavHeader.write(raf, 1000, 16000);
      assertEquals(44, raf.getFilePointer());
      raf.seek(1044);
      NativeRecordWavHeader.write(raf, 1000, 16000);
      assertEquals(1044, raf.getFilePointer());
      // A negative length, an odd one and one past MAX_AUDIO_BYTES must each fail with
      // IOException.
      for (long bad : new long[] {-2, 999, NativeRecordWavHeader.MAX_AUDIO_BYTES + 2}) {
        try {
          NativeRecordWavHeader.write(raf, bad, 16000);
          fail("length " + bad);
        } catch (IOException expected) {
        }
      }
    }
    ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // The earlier valid header survives the failed writes: 36 + 1000 = 1036, and 16000 Hz × 2
    // bytes gives a byte rate of 32000.
    assertEquals(1036, header.getInt(4));
    assertEquals(16000, header.getInt(24));
    assertEquals(32000, header.getInt(28));
    assertEquals(1000, header.getInt(40));
  }

  @Test
  public void signalMeterLevelsAndGrades() {
    NativeRecordSignalMeter silent = new NativeRecordSignalMeter();
    // The second argument is a byte count: 6 bytes here is the three zero samples, giving level 0
    // and grade bad.
    silent.accept(pcm(0, 0, 0), 6);
    assertEquals(0, silent.getLevel());
    assertTrue(silent.qualityJson().contains("\"grade\":\"bad\""));

    NativeRecordSignalMeter quiet = new NativeRecordSignalMeter();
    quiet.accept(pcm(10, -10, 10, -10), 8);
    assertTrue(quiet.qualityJson().contains("\"grade\":\"warn\""));

    NativeRecordSignalMeter speech = new NativeRecordSignalMeter();
    // Only 8 bytes are counted, so the trailing 99 is ignored and the quality JSON reports 4
    // samples.
    speech.accept(pcm(3277, -3277, 3277, -3277, 99), 8);
    assertEquals(67, speech.getLevel());
    assertTrue(speech.qualityJson().contains("\"grade\":\"good\""));
    assertTrue(speech.qualityJson().contains("\"samples\":4"));
  }

  @Test
  public void uploadBodyMatchesItsLengthAndRefusesChangesAndBadHeaders() throws Exception {
    // The body is built from the file, and contentLength must equal exactly the bytes writeTo
    // produces.
    File wav = File.createTempFile("obneren_lecture_", ".wav");
    Files.write(wav.toPath(), pcm(1, 2, 3));
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("docType", "lecture");
    NativeRecordUploadBody body = new NativeRecordUploadBody("BOUNDARY", fields, wav);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    body.writeTo(out);
    assertEquals(body.contentLength(), out.size());
    String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    // Each field part is a boundary line, a Content-Disposition line and a blank line, then the
    // value followed by CRLF.
    assertTrue(text.startsWith("--BOUNDARY\r\nContent-Disposition: form-data; name=\"docType\"\r\n\r\nlecture\r\n"));
    assertTrue(text.contains("filename=\"" + wav.getName() + "\"\r\nContent-Type: audio/wav\r\n\r\n"
        + new String(pcm(1, 2, 3), StandardCharsets.ISO_8859_1) + "\r\n--BOUNDARY--\r\n"));

    // Growing the file by one sample after construction must make writeTo fail, since the declared
    // length would no longer match.
    Files.write(wav.toPath(), pcm(1, 2, 3, 4));
    try {
      body.writeTo(new ByteArrayOutputStream());
      fail("changed file");
    } catch (IOException expected) {
    }
    // A CRLF in the boundary, or a quote or newline in a field name, would break the part headers,
    // so the constructor must reject each of them.
    for (String[] bad : new String[][] {{"B\r\nX", "docType"}, {"B", "doc\"Type"}, {"B", "doc\nType"}}) {
      try {
        new NativeRecordUploadBody(bad[0], Map.of(bad[1], "v"), wav);
        fail(bad[0] + bad[1]);
      } catch (IOException expected) {
      }
    }
  }
}
