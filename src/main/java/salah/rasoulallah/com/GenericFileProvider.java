/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behavior.
 */
package salah.rasoulallah.com;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
