/*
 * Checks the account ids that the sign-in server issues, which are UUIDs, before a reply naming
 * one is trusted.
 */
package space.mivador.companion;

import java.util.regex.Pattern;

final class AnswerPlayback {
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private AnswerPlayback() {}

    static boolean validId(String id) { return id != null && UUID.matcher(id).matches(); }
}
