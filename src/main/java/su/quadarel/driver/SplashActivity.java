package su.quadarel.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

    // Хранилище данных пользователя и сам пользователь
    UserLocalStore userLocalStore;
    User user;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        userLocalStore = new UserLocalStore(this);
        // получаем данные по предыдущей авторизации
        user = userLocalStore.getLoggedInUser();

        // The login flag is checked when the 2000 ms delay ends, not in onCreate. Then either
        // AllMyRaces or Login starts.
        handler.postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {

                if (userLocalStore.getUserLoggedIn()) {

                    // Запускаем главное активити
                    startActivity(new Intent(SplashActivity.this, AllMyRaces.class));

                } else {

                    // переходим на страницу с авторизацией
                    startActivity(new Intent(SplashActivity.this, Login.class));

                }
                // закрываем active Splash, чтобы пользователь не мог вернуться на нее обратно
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed before its delay ends opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }
}
