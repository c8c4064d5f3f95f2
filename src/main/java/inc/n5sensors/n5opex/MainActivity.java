package inc.n5sensors.n5opex;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    public static MainFragment frag;//  activity should expose one or more methods for accessing internal state of the fragment
    // e.g. used to share data with the fragment. DO NOT access any View variables in the fragment (like ones defined in
    // its xml layout) directly.
    public  static String onCreateAction = "com.n5sensors.opex.ON_CREATE";
    public  static String onDestroyAction = "com.n5sensors.opex.ON_DESTROY";
    public static boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        running = true;
        setContentView(R.layout.activity_main);
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_fragment_container);
        if (fragment == null) {
            fragment = MainFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.main_fragment_container, fragment)
                    .commit();
        }
        frag = (MainFragment) fragment;
        frag.intentHandle(getIntent());

        sendBroadcast(new Intent(onCreateAction));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a new intent arrives, look up the fragment and pass the intent to it.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (fragment != null) {
            ((MainFragment) fragment).intentHandle(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    @Override
    public void onBackPressed() {

        sendBroadcast(new Intent(onDestroyAction));
        finish();
    }

    // Handles permissions after a request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_fragment_container);
        if (fragment == null) {
            fragment = MainFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.main_fragment_container, fragment)
                    .commit();
        }
        frag = (MainFragment) fragment;

        frag.onRequestPermissionsResultFrag(requestCode,permissions,grantResults);
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, MainActivity.class);
    }
}
