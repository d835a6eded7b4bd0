/*
 * Runs a countdown for an app and exposes its remaining time, progress and finish event as
 * LiveData. The duration comes from preferences: it is non-zero only when countdown is enabled for
 * the app's type. start() replaces any running timer, and the timer's listeners post into the
 * three LiveData fields.
 */
package app.countdown;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import zalnonor.Preferences;

import galvano.app.ui.preferences.CountDownPreference;

import java.util.concurrent.TimeUnit;

import model.PreferApp;

import results.VoidResult;

public final class CountDownViewModel extends ViewModel {

    private CountDownTimer countDownTimer;

    /**
     * Declared as LiveData so observers cannot write; they are MutableLiveData underneath, which
     * start() casts back to post values.
     */
    private final LiveData<Long> remainingMillis = new MutableLiveData<>();
    private final LiveData<Long> progressMillis = new MutableLiveData<>();
    private final LiveData<VoidResult> finished = new MutableLiveData<>();

    public LiveData<VoidResult> getFinishedEvent(){
        return finished;
    }

    /**
     * Returns 0 when countdown is disabled for this type. Otherwise it converts the default
     * countdown in seconds to milliseconds, truncating the fraction; for example, 1.5 s gives 1.5
     * * 1000 = 1500 ms.
     */
    public long computeCountDownMillis(Context context, PreferApp preferApp){
        Preferences prefs = Preferences.getInstance(context);

        float countDownSecond = 0;
        Boolean enable;
        switch (preferApp.getType()) {
            case 0: enable = prefs.get("count_down_for_default", Boolean.FALSE);break;
            case 1: enable = prefs.get("count_down_for_hidden", Boolean.FALSE);break;
            case 2: enable = prefs.get("count_down_for_custom", Boolean.FALSE);break;
            // Any type other than 0, 1 or 2 never gets a countdown.
            default: enable = Boolean.FALSE;break;
        }
        if (enable) {
            countDownSecond = CountDownPreference.getDefaultCountDown(context);
        }

        return (long) (countDownSecond * TimeUnit.SECONDS.toMillis(1));
    }

    public LiveData<Long> getRemainingMillis(){
        return remainingMillis;
    }

    public LiveData<Long> getProgressMillis(){
        return progressMillis;
    }

    public boolean isRunning(){
        // False when start() has never been called.
        return countDownTimer == null ? false : countDownTimer.isRunning();
    }

    public void start(PreferApp preferApp, Context context){
        // Stops the previous timer so only one timer posts values at a time.
        if (countDownTimer != null) {
            countDownTimer.stop();
        }

        CountDownTimer timer = new CountDownTimer(computeCountDownMillis(context, preferApp),
                100L);
        // postValue can be called from a thread other than the main thread.
        timer.setOnTickListener(remainingMillis -> ((MutableLiveData) this.remainingMillis).postValue(remainingMillis));
        timer.setOnProgressListener(progressMillis -> ((MutableLiveData) this.progressMillis).postValue(progressMillis));
        timer.setOnFinishedListener(() -> ((MutableLiveData) this.finished).postValue(VoidResult.INSTANCE));
        timer.start();

        // The field is assigned only after start(), so isRunning and stop act on the newest timer.
        countDownTimer = timer;
    }

    public void stop(){
        // The timer reference is kept after stopping, so isRunning reflects the stopped timer's
        // own state.
        if (countDownTimer != null) {
            countDownTimer.stop();
        }
    }

    @Override
    protected void onCleared(){
        // Stops the timer when the ViewModel is discarded, so it does not post to a dead screen.
        stop();
    }
}
