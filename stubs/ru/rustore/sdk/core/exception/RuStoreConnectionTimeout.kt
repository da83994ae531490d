// Stand-in for the pay SDK maker's core module (exceptions): a request that ran out of time.
package ru.rustore.sdk.core.exception

class RuStoreConnectionTimeout : RuStoreException("Connection timed out")
