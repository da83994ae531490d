package ru.rustore.sdk.pay.internal

// Maps every item DTO of a list with the owner's item mapper.
internal class ListDtoMapper(
    private val owner: ItemMapperOwner,
) : Function1<List<ItemDto>, List<Item>> {
    /**
     * The output keeps the input order and size; an empty list gives an empty list.
     */
    override fun invoke(listDto: List<ItemDto>): List<Item> = listDto.map { item ->
        owner.itemMapper.map(item)
    }
}
