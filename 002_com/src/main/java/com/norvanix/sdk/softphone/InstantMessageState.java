package com.norvanix.sdk.softphone;

/**
 * The fields are public and not final, so any code can reassign them; messages store them as plain
 * strings.
 */
public class InstantMessageState {
    /**
     * Сообщение принято.
     */
    public static String ACCEPTED = "ACCEPTED";

    /**
     * Only this state makes toTransferObject include addresses and body.
     */
    public static String RECEIVED = "RECEIVED";

    /**
     * Ошибка отправки сообщения.
     */
    public static String FAILED = "FAILED";

    /**
     * State for a message that has been sent.
     */
    public static String SENT = "SENT";

    /**
     * Послан ответ deliveryNotification из imdn.
     */
    public static String IMDN_NOTIFICATION_SENT = "IMDN_NOTIFICATION_SENT";

    /**
     * Не смогли отправить imdn notification.
     */
    public static String IMDN_FAILED = "IMDN_FAILED";

    /**
     * Imdn notification со статусом error.
     */
    public static String IMDN_ERROR = "IMDN_ERROR";

    /**
     * Imdn notification со статусом forbidden.
     */
    public static String IMDN_FORBIDDEN = "IMDN_FORBIDDEN";

    /**
     * Уведомление об успешной доставке imdn notification.
     */
    public static String IMDN_DELIVERED = "IMDN_DELIVERED";

    /**
     * Агрегированное сообщение.
     */
    public static String AGGREGATION = "AGGREGATION";
}
