/*
 * Maps key DTOs to keys, saves each to the owner's storage, and returns them.
 */
package ru.rustore.sdk.pay.internal

internal class KeysDtoSaver(
    private val owner: KeysRepository,
): (List<KeyDto>) -> List<Key> {

    override fun invoke(keysDto: List<KeyDto>): List<Key> =
        keysDto.map {
            // A blank name throws here, before any key is saved.
            check(it.name.isNotBlank())
            Key(name = it.name, value = it.value)
        }.also { keys ->
            keys.forEach(owner.keyStorage::save)
        }

}
