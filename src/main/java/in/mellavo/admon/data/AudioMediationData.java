/*
 * Keeps two audio-ad counters, the puzzle gap and the number of audio ads seen on a puzzle, in an
 * AudioMediationDataField and persists that field as JSON in a per-game file. The constructor
 * reads the file at once, so values from an earlier save are in place before any getter runs.
 * Setters change only memory, and nothing reaches the file until saveData is called.
 */
package in.mellavo.admon.data;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.util.FileManager;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;

public final class AudioMediationData {
    /**
     * Never null: it starts as a fresh field and loading only fills it in, so a missing or
     * unreadable file leaves the field's own defaults.
     */
    @NotNull
    private AudioMediationDataField audioMediationDataField;

    public AudioMediationData() {
        this.audioMediationDataField = new AudioMediationDataField();
        Logger.INSTANCE.d("Data:", "AudioMediationData: trying to load data");
        loadData();
    }

    /**
     * Built from the configured game id, so a game id of abc gives abc-AudioMediationData.json and
     * each game keeps its own file.
     */
    private final String getDataFileName() {
        return AdmonMediation.Companion.getInstance().getAdmonConfig().gameId() + "-AudioMediationData.json";
    }

    private final void loadData() {
        Logger.INSTANCE.d("Data:", "AudioMediationData: loadData");

        try {

            String loadedData = FileManager.INSTANCE.readFile(getDataFileName());
            Logger.INSTANCE.d("Data:", "AudioMediationData: loadData: loaded - " + loadedData);

            // An empty or invalid read skips parsing and keeps the defaults.
            if (MediationUtil.INSTANCE.isValidString(loadedData)) {

                // The inner catch logs the raw text that failed to parse, while the outer one
                // covers failures in reading the file.
                try {
                    audioMediationDataField.parseJson(JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(loadedData)));
                } catch (Exception exception) {
                    Logger.INSTANCE.e("Data:", "AudioMediationData: Could not parse data of loadData " + loadedData, exception);
                }

            }

        } catch (Exception exception) {
            Logger.INSTANCE.e("Data:", "AudioMediationData: Could not parse data of loadData", exception);
        }

    }

    public final int getAudioAdPuzzleGap() {
        return audioMediationDataField.getAudioAdPuzzleGap();
    }

    public final int getNumAudioSeenOnAPuzzle() {
        return audioMediationDataField.getNumAudioSeenOnAPuzzle();
    }

    public final void saveData() {

        Logger.INSTANCE.d("Data:", "AudioMediationData: saveRuntime");

        try {
            JsonObject toSave = audioMediationDataField.toJson();
            // Writes only when toJson gives a valid object; otherwise the file on disk is left
            // unchanged.
            if (MediationUtil.INSTANCE.isValidJSONObject(toSave)) {
                FileManager.INSTANCE.writeFile(getDataFileName(), toSave.toString());
            }
        } catch (Exception exception) {
            Logger.INSTANCE.e("Data:", "AudioMediationData: Could not parse data of saveData", exception);
        }

    }

    public final void setAudioAdPuzzleGap(int audioAdPuzzleGap) {
        audioMediationDataField.setAudioAdPuzzleGap(audioAdPuzzleGap);
    }

    public final void setNumAudioSeenOnAPuzzle(int numAudioSeenOnAPuzzle) {
        audioMediationDataField.setNumAudioSeenOnAPuzzle(numAudioSeenOnAPuzzle);
    }
}
