/*
 * Flutter activity that shows a popup on top of an engine created elsewhere. startActivity stores
 * the operator and params in static fields and then launches the activity with a transparent
 * background. When the activity runs, provideFlutterEngine returns the operator's engine, and
 * configureFlutterEngine sends the stored params over that operator's message channel. Because the
 * state is static, startActivity must run before the activity is created, and the last call
 * replaces any earlier operator and params.
 */
package in.mellavo.common.flutter;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterPopupActivity extends FlutterBaseActivity {

    private static FlutterEngineOperator engineOperator;

    private static String params;

    /**
     * Logs the call through Logger.d and starts the activity only when the intent is non-null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }

    public static void startActivity(final Context context, final FlutterEngineOperator engineOperator, final String params) {
        // The field is assigned before the null check, so a null operator clears any earlier one
        // and nothing is launched.
        FlutterPopupActivity.engineOperator = engineOperator;
        if (FlutterPopupActivity.engineOperator == null)
            return;
        // Kept until the next startActivity call, so a recreated activity sends the same params
        // again.
        FlutterPopupActivity.params = params;

        Intent intent = new Intent(context, FlutterPopupActivity.class);
        // Passing the background mode of FlutterActivity to be transparent
        intent.putExtra("background_mode", FlutterActivityLaunchConfigs.BackgroundMode.transparent.toString());
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        if (engineOperator == null)
            return;
        if (params != null && !params.isEmpty()) {
            // Passes false so the params go over the message channel instead of launching this
            // activity again; null or empty params send nothing, as with the "" from
            // initializeCustomView.
            engineOperator.sendData(params, false);
        }
    }

    @Nullable
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // Returns null when no operator has been stored, so this activity then has no engine from
        // the operator.
        if (engineOperator == null)
            return null;
        return engineOperator.getEngine();
    }
}
