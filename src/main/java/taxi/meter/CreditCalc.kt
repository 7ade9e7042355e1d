package taxi.meter

import java.math.BigDecimal
import java.math.RoundingMode

internal val ROUNDING = RoundingMode.HALF_UP

/** Округление до шага: шаг 10 даёт 123 → 120; шаг 0 не округляет. */
internal fun roundTo(value: BigDecimal, step: BigDecimal): BigDecimal =
    if (step.signum() <= 0) value else value.divide(step, 0, ROUNDING).multiply(step)

/**
 * Зачёт бонусов или оплаты по договору: зачитывается не больше maxcredit и не больше
 * maxcreditPercent процентов стоимости (из тех, что заданы). Возвращает сумму к оплате,
 * округлённую до шага.
 */
class CreditCalc {
    fun calculate(cost: BigDecimal, maxcredit: BigDecimal, maxcreditPercent: BigDecimal, roundStep: BigDecimal): BigDecimal {
        if (maxcredit.signum() == 0 && maxcreditPercent.signum() == 0) return roundTo(cost, roundStep)
        var credit = cost
        if (maxcredit.signum() != 0) credit = credit.min(maxcredit)
        if (maxcreditPercent.signum() != 0) credit = credit.min(cost * maxcreditPercent / BigDecimal(100))
        return roundTo((cost - credit).max(BigDecimal.ZERO), roundStep)
    }
}
