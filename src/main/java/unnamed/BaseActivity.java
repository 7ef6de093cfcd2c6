package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the crop and erase screens.
 */
public class BaseActivity extends AppCompatActivity {
}
