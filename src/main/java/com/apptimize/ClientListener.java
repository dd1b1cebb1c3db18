/*
 * Declares a settings notice with no argument and six change callbacks, each receiving one
 * dashboard command as a JSON object; what applying, reverting, updating, removing, adding or
 * clearing means is left to the implementation.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The visual client's side of the dashboard link: {@link ServerCommandHandler} hands it the
 * dashboard's change commands ({@link ClientCallbacks} implements it).
 */
interface ClientListener {
    void onSettingsChanged();

    void applyChange(JSONObject change);

    void revertChange(JSONObject change);

    void updateChange(JSONObject change);

    void removeChange(JSONObject change);

    void addChange(JSONObject change);

    void clearChange(JSONObject change);
}
