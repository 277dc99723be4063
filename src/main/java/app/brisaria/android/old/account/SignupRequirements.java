/*
 * Holds signup rules for usernames and passwords as a Gson-mapped model. Each of the two top-level
 * fields carries a VerificationRequirements with length bounds, a must-match count and a list of
 * Validation entries. Each entry pairs an expression with the message shown when it fails. Only
 * getters and setters touch state; no checks run here.
 */
package app.brisaria.android.old.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignupRequirements {

    @Expose
    private VerificationRequirements password;

    @Expose
    private VerificationRequirements username;

    /**
     * Shared default ceiling: the same value seeds maximum_length for password and username alike.
     */
    public static final int USERNAME_MAX_LEN = 32;

    /**
     * Declared non-static, so each instance belongs to an enclosing SignupRequirements.
     */
    public class VerificationRequirements {
        /**
         * Read from the JSON key "must_match"; the other fields use their own names as keys.
         */
        @Expose
        @SerializedName("must_match")
        private int match_checks_no;

        @Expose
        private int minimum_length;

        /**
         * Starts at 32 when built by its constructor; a parsed maximum_length replaces it.
         */
        @Expose
        private int maximum_length = USERNAME_MAX_LEN;

        @Expose
        private List<Validation> validations;

        public int getMatch_checks_no() {
            return match_checks_no;
        }

        public void setMatch_checks_no(int match_checks_no) {
            this.match_checks_no = match_checks_no;
        }

        public int getMinimum_length() {
            return minimum_length;
        }

        public void setMinimum_length(int minimum_length) {
            this.minimum_length = minimum_length;
        }

        public int getMaximum_length() {
            return maximum_length;
        }

        public void setMaximum_length(int maximum_length) {
            this.maximum_length = maximum_length;
        }

        public List<Validation> getValidations() {
            return validations;
        }

        public void setValidations(List<Validation> validations) {
            this.validations = validations;
        }
    }

    /**
     * One rule entry, in which expression and failure_message travel together.
     */
    public class Validation {

        @Expose
        private String failure_message;

        @Expose
        private String expression;

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getFailure_message() {
            return failure_message;
        }

        public void setFailure_message(String failure_message) {
            this.failure_message = failure_message;
        }
    }

    public VerificationRequirements getPassword() {
        return password;
    }

    public void setPassword(VerificationRequirements password) {
        this.password = password;
    }

    public VerificationRequirements getUsername() {
        return username;
    }

    public void setUsername(VerificationRequirements username) {
        this.username = username;
    }
}
