package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DefaultValues {
    public static final String[] defaultValues = new String[] {
            "9774d56d682e549c",
            "unknown",
            "",
            "null"
    };

    /**
     * Returns a String that represents the number that is the result of the modulo 10 operation for the length of the string passed.
     *
     * @param strInp string to get the length among with the modulo operator
     */
    @NonNull
    public static String lengthDigit(@Nullable String strInp) {
        // Null yields "0", the same result as an empty string.
        if (null == strInp) {
            return "0";
        }
        // Only the last digit of the length is kept: 23 characters give "3", 10 give "0".
        int len = strInp.length();
        return String.valueOf(len % 10);
    }
}
