/*
 * Builds one list row per subscription offer for an ArrayAdapter. getView inflates a fresh row
 * binding and fills in the title. It takes the price and billing period from the offer's pricing
 * phases. It reveals the subtitle only when the offer has one.
 */
package eu.midetec.android.fragments.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.android.billingclient.api.ProductDetails

import eu.midetec.android.databinding.ItemcellSubscriptionBinding
import eu.midetec.engine.localization.JSLocalizer

import java.time.Period

class SubscriptionArrayAdapter(
    private val context: Context,
    resource: Int,
    private val productOffers: List<ProductOffer>
) :
    ArrayAdapter<SubscriptionArrayAdapter.ProductOffer>(context, resource, productOffers) {

    /**
     * Pairs the display text with the billing product and the offer chosen from it; a null
     * subtitle leaves that view as the layout defines it.
     */
    data class ProductOffer(val title: String, val subtitle: String?, val product: ProductDetails, val offer: ProductDetails.SubscriptionOfferDetails)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(context)
        /**
         * convertView is not reused, so every call inflates a new row.
         */
        val binding: ItemcellSubscriptionBinding =
            ItemcellSubscriptionBinding.inflate(layoutInflater, parent, false)

        val po = productOffers[position]

        binding.title.text = po.title

        // Price is only shown for offers with a single pricing phase
        val pricePhases: MutableList<ProductDetails.PricingPhase> = po.offer.getPricingPhases().getPricingPhaseList()
        /**
         * Offers with several phases, such as a trial followed by a paid phase, get null here, so
         * the price text stays empty and the period is hidden.
         */
        val pricePhase: ProductDetails.PricingPhase? = if(pricePhases.size == 1) pricePhases[0] else null;
        binding.price.text = pricePhase?.formattedPrice
        if(pricePhase != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // billingPeriod is an ISO 8601 period such as "P1Y", which gives toTotalMonths() 12
            // and shows "/12" plus the localized month abbreviation; java.time.Period needs API
            // 26, hence the O check.
            val period = Period.parse(pricePhase!!.billingPeriod)
            binding.pricePer.text = "/${period.toTotalMonths()} ${JSLocalizer.L("subscription_monthShort")}"
        } else {
            binding.pricePer.visibility = View.GONE
        }

        /**
         * Visibility is only set here, so without a subtitle the view keeps its visibility from
         * the layout.
         */
        if(po.subtitle != null) {
            binding.subtitle.visibility = View.VISIBLE
            binding.subtitle.text = po.subtitle
        }

        return binding.root
    }

}
