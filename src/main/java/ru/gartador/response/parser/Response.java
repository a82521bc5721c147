/*
 * Holds the outcome of parsing one response. Its package-private fields are written directly by
 * ParserContext and read elsewhere through getters.
 */
package ru.gartador.response.parser;

import java.util.List;

import ru.gartador.data.InitConstantsData;
import ru.gartador.data.InitDashboardData;
import ru.gartador.data.NotificationCounters;
import ru.gartador.data.UserNotification;

public class Response {
    /**
     * This stays false until defineResponse runs.
     */
    boolean successful;
    int errorCode;
    String message;
    int id;
    boolean humanError;
    /**
     * This stays -1 unless set; ParserContext never writes it.
     */
    int tasksCount = -1;
    List<UserNotification> notifications;
    /**
     * The counters are created with the object, so getCounters never returns null and
     * ParserContext can call add on them without a check.
     */
    NotificationCounters counters = new NotificationCounters();
    /**
     * Both balances stay -1.0f until defineBalance overwrites them together.
     */
    float balance = -1.0f;
    float bonusBalance = -1.0f;
    /**
     * This is set to true only by ParserContext.forceLogout, together with its message.
     */
    boolean forceLogout;
    String forceLogoutMessage;
    String newEmail;
    String newPhone;
    private InitDashboardData initDashboard;
    private InitConstantsData initConstants;

    public boolean isSuccessful() {
        return successful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getId() {
        return id;
    }

    public boolean isHumanError() {
        return humanError;
    }

    public int getTasksCount() {
        return tasksCount;
    }

    /**
     * This is null if defineNotifications was never called.
     */
    public List<UserNotification> getNotifications() {
        return notifications;
    }

    public NotificationCounters getCounters() {
        return counters;
    }

    public float getBalance() {
        return balance;
    }

    public float getBonusBalance() {
        return bonusBalance;
    }

    public boolean isForceLogout() {
        return forceLogout;
    }

    public String getForceLogoutMessage() {
        return forceLogoutMessage;
    }

    public String getNewEmail() {
        return newEmail;
    }

    public void setNewEmail(String newEmail) {
        this.newEmail = newEmail;
    }

    public String getNewPhone() {
        return newPhone;
    }

    public void setNewPhone(String newPhone) {
        this.newPhone = newPhone;
    }

    /**
     * Both init objects stay null unless defineDashboardButtons or defineConstants supply them.
     */
    public InitDashboardData getInitDashboard() {
        return initDashboard;
    }

    public void setInitDashboard(InitDashboardData initDashboard) {
        this.initDashboard = initDashboard;
    }

    public InitConstantsData getInitConstants() {
        return initConstants;
    }

    public void setInitConstants(InitConstantsData initConstants) {
        this.initConstants = initConstants;
    }
}
