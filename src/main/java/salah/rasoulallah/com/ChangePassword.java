/*
 * Activity that only shows the change_password layout; it attaches no handlers or logic.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.os.Bundle;

public class ChangePassword extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
    }
}
