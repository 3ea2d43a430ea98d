package com.norvanix.sdk.softphone;

/**
 * Error codes are plain strings whose value equals the constant name, so they can be compared or
 * sent as text.
 */
public interface ErrorCodes {
    /**
     * Адрес SIP провайдера неверен.
     */
    String WRONG_SIPPROVIDER_ADDRESS = "WRONG_SIPPROVIDER_ADDRESS";

    /**
     * Слишком много попыток регистрации.
     */
    @Deprecated
    String TOO_MANY_REGISTER_ATTEMPTS = "TOO_MANY_REGISTER_ATTEMPTS";

    /**
     * SIP порты заняты.
     */
    String SIP_PORTS_BUSY = "SIP_PORTS_BUSY";

    /**
     * Медиа-порты заняты.
     */
    String MEDIA_PORTS_BUSY = "MEDIA_PORTS_BUSY";

    /**
     * Ошибка лицензии: недоступное действие.
     */
    String LICENSE_RESTRICTION = "LICENSE_RESTRICTION";

    /**
     * Ошибка лицензии: нет лицензии.
     */
    String LICENSE_NOT_FOUND = "LICENSE_NOT_FOUND";

    /**
     * Не пройдена аутентификация.
     */
    String AUTHENTICATION_FAIL = "AUTHENTICATION_FAIL";

    /**
     * Пользователь недоступен (не зарегистрирован).
     */
    String USER_NOT_AVAILABLE = "USER_NOT_AVAILABLE";

    /**
     * Внутренняя ошибка сервера.
     */
    String INTERNAL_SIP_ERROR = "INTERNAL_SIP_ERROR";

    /**
     * Отсутствует имя вызываемого абонента.
     */
    String CALLEE_NAME_IS_NULL = "CALLEE_NAME_IS_NULL";

    /**
     * Недостаточно средств.
     */
    String PAYMENT_REQUIRED = "PAYMENT_REQUIRED";
}
