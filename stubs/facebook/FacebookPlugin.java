package facebook;

/**
 * Stand-in for the Facebook sign-in plugin, which is not rebuilt here: a plugin that does nothing.
 */
public class FacebookPlugin {
}
