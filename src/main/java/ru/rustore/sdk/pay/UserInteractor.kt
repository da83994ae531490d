/*
 * Reports whether the user is signed in to RuStore by running an authorization request through the
 * status repository's executor and mapping the session result to a status.
 */
package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.SessionToAuthStatusMapper
import ru.rustore.sdk.pay.internal.UserAuthorizationErrorHandler
import ru.rustore.sdk.pay.internal.UserAuthorizationHolder
import ru.rustore.sdk.pay.internal.UserAuthorizationRequest
import ru.rustore.sdk.pay.internal.asTask
import ru.rustore.sdk.pay.model.UserAuthorizationStatus
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn

/**
 * Класс для получения статуса авторизации пользователя в RuStore.
 */
public class UserInteractor internal constructor(
    private val controller: UserAuthorizationHolder
) {
    /**
     * Возвращает [Task], в котором будет лежать статус авторизации пользователя в RuStore.
     */
    public fun getUserAuthorizationStatus(): Task<UserAuthorizationStatus> {
        val useCase = controller.userAuthorizationStatusRepository
        val executor = useCase.requestExecutor
        // The same executor runs the request and is also passed into it; failures become a status
        // through UserAuthorizationErrorHandler instead of failing the Task.
        return executor.execute(UserAuthorizationRequest(executor))
            .map(SessionToAuthStatusMapper())
            .onErrorReturn(UserAuthorizationErrorHandler)
            .asTask()
    }
}
