/*
 * Turns the discount response into a coupon sheet event. Available coupons become checked Coupon2
 * values. The coupon block's state and its selected bonuses together decide a lock state. Bonuses
 * go to the bonuses mapper, and badge counts are totalled into sheet sections. An unknown coupon
 * status or resolution reason is sent to the crash reporter and then thrown, which fails the whole
 * mapping. Unknown segments fall back to A and unknown types fall back to DEFAULT.
 */
package ru.rustore.sdk.pay.internal

internal class CouponsDtoMapper(
    private val couponsMapper: CouponsMapper,
    private val bonusesMapper: BonusesStateMapper,
) {

    fun mapFromDto(dto: DiscountDto): CouponSheetEvent {
        val couponsDto = dto.coupons
        val couponsLockState = couponsDto?.available
            ?.map { couponDto ->
                check(couponDto.id.isNotBlank())
                check(couponDto.amount > 0L)

                // The period start is parsed into validBefore and the period end into expireAt.
                val coupon = Coupon2(
                    id = couponDto.id,
                    amount = couponDto.amount,
                    validBefore = couponsMapper.dateTimeMapper.parseDate(couponDto.period.start),
                    expireAt = couponsMapper.dateTimeMapper.parseDate(couponDto.period.end),
                    status = when (val status = couponDto.status) {
                        "PROCESSING" -> CouponStatus.Processing

                        "ACTIVE" -> CouponStatus.Active

                        "CLOSED" -> when (val reason = couponDto.resolutionReason) {
                            "USED" -> CouponStatus.Resolved(ResolutionReason.USED)
                            "CANCELLED" -> CouponStatus.Resolved(ResolutionReason.CANCELLED)
                            "EXPIRED" -> CouponStatus.Resolved(ResolutionReason.EXPIRED)
                            else -> {
                                // A CLOSED coupon must carry USED, CANCELLED or EXPIRED. Any other
                                // reason, including a null one, is reported before it is thrown.
                                val exception = IllegalArgumentException("Unsupported resolution reason: $reason")
                                couponsMapper.statusMapper.crashReporter.report(exception)
                                throw exception
                            }
                        }

                        else -> {
                            val exception = IllegalArgumentException("Unsupported coupon status: $status")
                            couponsMapper.statusMapper.crashReporter.report(exception)
                            throw exception
                        }
                    },
                    description = couponDto.description,
                    purchaseSegment = when (couponDto.segment) {
                        "A" -> PurchaseSegment.A
                        "B" -> PurchaseSegment.B
                        "C" -> PurchaseSegment.C
                        "D" -> PurchaseSegment.D
                        "E" -> PurchaseSegment.E
                        "F" -> PurchaseSegment.F
                        "G" -> PurchaseSegment.G
                        "H" -> PurchaseSegment.H
                        "Z" -> PurchaseSegment.Z
                        else -> PurchaseSegment.A
                    },
                    type = when (couponDto.type) {
                        "FIRST_PURCHASE_ONLY" -> CouponType.FIRST_PURCHASE_ONLY
                        else -> CouponType.DEFAULT
                    },
                )
                coupon
            }
        // Only the ids of the selected bonuses are kept.
        val lockedBonuses = couponsDto?.selected
            ?.map { lockedBonusDto ->
                LockedBonus(lockedBonusDto.id)
            }

        // True when there are no available coupons, or when the selected list is missing. An empty
        // selected list does not count. When true, the lock state is Empty whatever the state
        // string says.
        val couponsAbsIsLocked = couponsLockState
            .isNullOrEmpty() || lockedBonuses == null

        // The state is matched ignoring case. A missing coupon block gives a null state, which
        // matches neither value.
        val couponsIsLocked = couponsDto?.state.equals(other = "LOCKED", ignoreCase = true) && !couponsAbsIsLocked
        val couponsIsUnlocked = couponsDto?.state.equals(other = "UNLOCKED", ignoreCase = true) && !couponsAbsIsLocked

        // Example: state "unlocked", two available coupons and one selected bonus give
        // UnlockedWithBonuses. The same input with an empty selected list gives Unlocked. Any
        // other state string gives Empty. The !! branches are reached only when couponsAbsIsLocked
        // is false, which means both lists were non-null.
        val lockState = when {
            couponsAbsIsLocked -> CouponsLockState.Empty
            couponsIsLocked && lockedBonuses!!.isEmpty() -> CouponsLockState.Locked(couponsLockState!!)
            couponsIsLocked && lockedBonuses!!.isNotEmpty() -> CouponsLockState.LockedWithBonuses(couponsLockState!!, lockedBonuses)
            couponsIsUnlocked && lockedBonuses!!.isEmpty() -> CouponsLockState.Unlocked(couponsLockState!!)
            couponsIsUnlocked && lockedBonuses!!.isNotEmpty() -> CouponsLockState.UnlockedWithBonuses(
                couponsLockState!!,
                lockedBonuses,
            )

            else -> CouponsLockState.Empty
        }
        val bonusesState = bonusesMapper.toBonusesState(
            lockInfo = dto.bonuses,
        )
        val sheetInfo = dto.info
        val badges = sheetInfo.badges
            .filter { it.type.isNotBlank() }
        // Badges whose type is not in couponTypes are pooled under ADDITIONAL. groupBy keeps the
        // order in which types are first seen, and that order carries through to the sections.
        val badgesByType: Map<String, List<BadgeDto>> = badges.groupBy { badge ->
            val knownType = badge.type in couponTypes
            if (knownType) badge.type else "ADDITIONAL"
        }
        // Example: badges COUPON 2, COUPON 1, CASHBACK 3 and PROMOTION 0 total to COUPON 3,
        // ADDITIONAL 3 and PROMOTION 0. The zero total is then filtered out, leaving two sections.
        val totalsByType: Map<String, Long> = badgesByType
            .mapValues { entry -> entry.value.sumOf { it.count }
            }
        val positiveTotals = totalsByType.filter {
            (_: String, totalCount: Long) -> totalCount > 0L
        }

        val sections = positiveTotals.map { (type, totalCount) ->
            when (type) {
                "COUPON" -> SheetSection.Coupon(totalCount)
                "BONUSES" -> SheetSection.Bonuses(totalCount)
                "PROMOTION" -> SheetSection.Promotion(totalCount)
                else -> SheetSection.Additional(totalCount)
            }
        }
        val event = CouponSheetEvent(
            lockState = lockState,
            bonusesState = bonusesState,
            sheetInfo = CouponSheetTotals(
                purchaseAmount = sheetInfo.purchaseAmount,
                discountAmount = sheetInfo.discountAmount,
                totalAmount = sheetInfo.totalAmount,
                sections = sections,
            ),
        )
        return event
    }

    companion object {

        /**
         * The badge types that keep a section of their own; every other non-blank type is counted
         * as additional.
         */
        val couponTypes = listOf("COUPON", "BONUSES", "PROMOTION")
    }
}
