/*
 * Shows a bottom-sheet chooser listing the apps that can handle an intent, and can count down to
 * launch a preferred app automatically. Subclasses supply the intent, the preferred app, the
 * sticky and excluded packages and an optional header view. onCreate wires the count-down view
 * model and the views; refreshResolveList then queries, filters and sorts the rows into the
 * adapter. The suppressFinish flag, set before opening settings or the domain editor, keeps onStop
 * from finishing the activity, and onRestart uses it to rebuild the list. Almost every user touch
 * first cancels a running count-down, and a touch that only stopped it usually does nothing else.
 */
package app.countdown

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ChooserBinding
import app.binding.ListResolveBinding
import model.AppInfo
import model.PreferApp
import model.TargetUrl
import app.packages.PackageUtils
import zalnonor.Preferences
import galvano.app.ui.activities.DomainNamePreferenceActivity
import galvano.app.ui.activities.SettingsActivity
import galvano.open.with.specified.app.R
import java.util.Locale
import java.util.TreeSet

abstract class BaseChooserActivity : AppCompatActivity() {
    /**
     * Bound views are reached through getters on this binding, so none of them may be used before
     * onCreate inflates it.
     */
    private lateinit var binding: ChooserBinding
    private lateinit var model: CountDownViewModel
    private lateinit var bottomSheetBehaviorFacade: BottomSheetHelper

    private val adapter = ResolveAdapter()
    private val bottomSheetRoot
        get() = binding.bottomSheet.root
    private val countDownView
        get() = binding.bottomSheet.countDownTextView
    private val grayBackground
        get() = binding.grayBackground
    protected val titleView: TextView
        get() = binding.bottomSheet.bottomSheetTitle
    private val recyclerView
        get() = binding.bottomSheet.recyclerView.root
    private val settingsButton
        get() = binding.bottomSheet.settingsButton

    /**
     * Initialized only by initializeResolve; refreshResolveList and launchPackage read it, so a
     * subclass whose shouldAutoSelect returns false must call initializeResolve before either of
     * them runs.
     */
    protected lateinit var targetIntent: Intent
    protected abstract val targetInfo: PreferApp
    protected abstract val targetUrlWrapper: TargetUrl
    protected abstract val stickApps: Set<String>
    /**
     * A null collection excludes nothing, because refreshResolveList removes a row only when the
     * contains check is exactly true.
     */
    protected abstract val excludedPackages: Collection<String>?
    private var suppressFinish = false

    /**
     * A non-null result is inserted at index 0 of the root layout, above the inflated chooser
     * content.
     */
    protected abstract fun createHeaderView(parent: ViewGroup): View?
    protected abstract fun createTargetIntent(): Intent
    protected abstract fun configureSettingsIntent(intent: Intent)
    protected abstract fun shouldAutoSelect(): Boolean
    protected abstract fun onNoAppsFound()

    /**
     * Lets a subclass that starts another screen keep this activity alive across the next onStop,
     * like openSettings does.
     */
    protected fun suppressNextFinish() {
        suppressFinish = true
    }

    protected fun finishWithoutAnimation() {
        // Passing zero for both animation resources requests no transition for the finish that
        // follows.
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * Returns true only when the gray background was visible and the sheet was therefore collapsed
     * here.
     */
    protected fun hideBottomSheetIfVisible(): Boolean {
        if (!isGrayBackgroundGone) {
            hideBottomSheet()
            return true
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model observers are registered before the binding exists, but they only touch
        // views when a value is emitted.
        setupViewModel()

        binding = ChooserBinding.inflate(layoutInflater)
        val root = binding.root
        setContentView(root)

        val headerView = createHeaderView(root)
        if (headerView != null) {
            root.addView(headerView, 0)
        }

        // setupViews must run before onPrepare and initializeResolve, because it creates the
        // bottom-sheet helper and attaches the adapter.
        setupViews()

        onPrepare()

        if (shouldAutoSelect()) {
            initializeResolve()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from settings or the domain editor may have changed sticky or hidden apps,
        // so the list is rebuilt.
        if (suppressFinish) {
            refreshResolveList()
        }
        suppressFinish = false
    }

    override fun onStop() {
        super.onStop()
        // Leaving for any screen this activity did not open itself closes the chooser.
        if (!suppressFinish) {
            finish()
        }
    }

    override fun finish() {
        // Stopping the count-down first keeps its finished event from launching an app after the
        // activity is closing.
        cancelCountDown()
        hideBottomSheetIfVisible()
        super.finish()
    }

    protected open fun initializeResolve(): Boolean {
        targetIntent = createTargetIntent()
        refreshResolveList()
        return true
    }

    protected open fun onPrepare() {
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        configureSettingsIntent(intent)
        startActivity(intent)
        // Set after startActivity, but before this activity reaches onStop, so the coming stop
        // does not finish it.
        suppressFinish = true
    }

    private inner class ResolveAdapter : RecyclerView.Adapter<ResolveViewHolder>() {
        /**
         * Replaced as a whole by refreshResolveList after the diff has been dispatched; it is
         * never mutated in place.
         */
        var items: List<ResolveItem> = mutableListOf()
        /**
         * Only the package part is compared in bind; the class name is left empty.
         */
        var targetComponent: ComponentName? = null

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResolveViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_resolve, parent, false)
            return ResolveViewHolder(view)
        }

        override fun onBindViewHolder(holder: ResolveViewHolder, position: Int) {
            holder.bind(items[position], targetComponent)
        }
    }

    private inner class ResolveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val listResolveBinding = ListResolveBinding.bind(itemView)
        private val icon
            get() = listResolveBinding.icon
        private val textView
            get() = listResolveBinding.text

        init {
            listResolveBinding.background.setOnClickListener { v ->
                val isActive = model.isRunning
                cancelCountDown()
                if (isActive) {
                    val prefs = Preferences.getInstance(v.context)
                    // When this preference is on, a row click during a running count-down only
                    // stops it and launches nothing.
                    val shouldStaySelected: Boolean = prefs.get("click_list_stop_count_down", false)
                    if (shouldStaySelected) {
                        return@setOnClickListener
                    }
                }
                // Guards against clicks on a row that the list has already removed or is still
                // animating.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                launchPackage(adapter.items[adapterPosition].item.packageName)
            }

            listResolveBinding.background.setOnCreateContextMenuListener { menu, _, _ ->
                cancelCountDown()
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnCreateContextMenuListener
                populateContextMenu(menu, adapter.items[adapterPosition].item)
            }
        }

        fun bind(item: ResolveItem, targetComponent: ComponentName?) {
            val wrappedItem = item.item
            icon.setImageDrawable(wrappedItem.icon)
            textView.text = wrappedItem.label

            // The preferred app is drawn in the accent color; every other row uses the normal item
            // text color.
            val colorResId = if (wrappedItem.packageName == targetComponent?.packageName) {
                R.color.colorAccent
            } else {
                R.color.itemTextColor
            }
            textView.setTextColor(ContextCompat.getColor(textView.context, colorResId))
        }
    }

    protected fun populateContextMenu(menu: ContextMenu?, item: AppInfo) {
        menuInflater.inflate(R.menu.popup_menu_app, menu)
        val packageName = item.packageName
        val prefs = Preferences.getInstance(this)
        // The menu title reflects the stored "stick_apps" set, while the toggle below starts from
        // the subclass's stickApps.
        val oldSet: Set<String> = prefs.get("stick_apps", TreeSet())
        val isAlreadySticked = oldSet.contains(packageName)
        val selectStickItem = menu!!.findItem(R.id.popup_menu_select_stick)
        selectStickItem.setTitle(if (isAlreadySticked) R.string.cancel_stick else R.string.select_stick)

        // One listener serves every item of the inflated menu and dispatches on the item id; it
        // returns true for the three handled ids.
        val listener = MenuItem.OnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.popup_menu_select_stick -> {
                    val stickyPackages = TreeSet(stickApps)
                    if (isAlreadySticked) {
                        stickyPackages.remove(packageName)
                    } else {
                        stickyPackages.add(packageName)
                    }
                    val updatedPrefs = Preferences.getInstance(applicationContext)
                    updatedPrefs.newEditor().put("stick_apps", stickyPackages).apply()
                    refreshResolveList()
                    true
                }
                R.id.popup_menu_do_not_show_again -> {
                    // Passed as the default, so a missing preference reads as an empty set and the
                    // copy below gains just this package.
                    val blockedSet = TreeSet<String>()
                    val storedPrefs = Preferences.getInstance(applicationContext)
                    val stored: Set<String> =
                        storedPrefs.get("browser_not_show_list", blockedSet)
                    val updatedSet = TreeSet(stored)
                    updatedSet.add(packageName)
                    // Adding the package to "browser_not_show_list" and rebuilding the list is how
                    // the row is hidden from later choosers.
                    storedPrefs.newEditor().put("browser_not_show_list", updatedSet).apply()
                    refreshResolveList()
                    true
                }
                R.id.popup_menu_edit_domain_name -> {
                    val intent = Intent(applicationContext, DomainNamePreferenceActivity::class.java)
                    intent.putExtra("PACKAGE_NAME", packageName)
                    intent.putExtra("TARGET_URL", targetUrlWrapper.url)
                    startActivity(intent)
                    // Keeps the chooser open while the domain editor is shown; onRestart then
                    // refreshes the list.
                    suppressFinish = true
                    true
                }
                else -> false
            }
        }

        // Listeners are attached to each item after inflation because the menu resource carries
        // none.
        for (index in 0 until menu.size()) {
            menu.getItem(index).setOnMenuItemClickListener(listener)
        }
    }

    private fun launchPackage(packageName: String) {
        // The package restriction stays on the shared intent; refreshResolveList clears it before
        // the next query.
        targetIntent.setPackage(packageName)
        startActivity(targetIntent)
        finish()
    }

    private fun setupViews() {
        // A hidden sheet while the gray background is still visible means the user dragged it
        // away, which is handled like back.
        bottomSheetBehaviorFacade = BottomSheetHelper.FACTORY.create(bottomSheetRoot)
        bottomSheetBehaviorFacade.setOnHiddenListener {
            if (!isGrayBackgroundGone) {
                cancelCountDown()
                onBackPressed()
            }
        }
        // The count-down starts only once the sheet is fully expanded, not when it starts to show.
        bottomSheetBehaviorFacade.setOnExpandedListener { startCountDown() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Shared by four views: a click that cancelled a running count-down is consumed, so it
        // never also closes the chooser or opens settings.
        val onClickListener = View.OnClickListener { v ->
            val isCanceled = cancelCountDown()
            if (isCanceled) {
                return@OnClickListener
            }
            if (v == grayBackground) {
                onBackPressed()
            } else if (v == settingsButton) {
                openSettings()
            }
        }

        // INVISIBLE counts as gone for isGrayBackgroundGone, so the sheet starts hidden and
        // handleBack can show it.
        grayBackground.visibility = View.INVISIBLE
        countDownView.setOnClickListener(onClickListener)
        settingsButton.setOnClickListener(onClickListener)
        grayBackground.setOnClickListener(onClickListener)
        titleView.setOnClickListener(onClickListener)
        // A long press on the title copies the target URL and returns true, so no click event
        // follows.
        titleView.setOnLongClickListener {
            cancelCountDown()
            val url = targetUrlWrapper.url
            copyToClipboard(url)
            true
        }
    }

    private fun copyToClipboard(text: CharSequence) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // The clip label is null; only the URL text is placed on the clipboard.
        val clip = ClipData.newPlainText(null as CharSequence?, text)
        clipboardManager.setPrimaryClip(clip)

        Toast.makeText(this, R.string.app_select_current_link_copied, Toast.LENGTH_SHORT)
            .show()
    }

    private fun setupViewModel() {
        model = ViewModelProvider(this).get(CountDownViewModel::class.java)
        // Formats milliseconds as seconds with one decimal; for example 2450 ms gives 2.45, shown
        // as "2.5" in a locale that uses a dot.
        model.remainingMillis.observe(this) { millisUntilFinished ->
            countDownView.text = String.format(
                Locale.getDefault(), "%01.01f", millisUntilFinished / 1000.0
            )
            // The count-down text takes the place of the settings button while values arrive.
            if (countDownView.visibility != View.VISIBLE) {
                countDownView.visibility = View.VISIBLE
                settingsButton.visibility = View.INVISIBLE
            }
        }
        model.finishedEvent.observe(this) {
            countDownView.text = String.format(Locale.getDefault(), "%01.01f", 0f)
            // When the count-down ends, the preferred app from targetInfo is launched and the
            // activity finishes.
            launchPackage(targetInfo.packageName)
        }
        model.progressMillis.observe(this) { progress ->
            if (countDownView.visibility == View.VISIBLE) {
                countDownView.visibility = View.INVISIBLE
                settingsButton.visibility = View.VISIBLE
                settingsButton.startAnimation(
                    AnimationUtils.loadAnimation(settingsButton.context, R.anim.scale_enter)
                )
            }
        }
    }

    private fun showBottomSheet() {
        grayBackground.isClickable = true
        grayBackground.visibility = View.VISIBLE

        val enter = AnimationUtils.loadAnimation(applicationContext, R.anim.list_layout_bg_enter)
        grayBackground.startAnimation(enter)
        // The listener is set after startAnimation, which still works because the animation runs
        // on a later frame.
        enter.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // Expanding triggers the expanded listener from setupViews, which starts the
                // count-down.
                bottomSheetBehaviorFacade.expand()
            }

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
    }

    /**
     * True for both INVISIBLE and GONE.
     */
    private val isGrayBackgroundGone: Boolean
        get() = (grayBackground.visibility != View.VISIBLE)

    private fun hideBottomSheet() {
        bottomSheetBehaviorFacade.collapse()
        grayBackground.isClickable = false
        grayBackground.visibility = View.INVISIBLE
    }

    /**
     * Returns whether a count-down was actually stopped, which click handlers use to decide
     * whether to consume the touch.
     */
    protected fun cancelCountDown(): Boolean {
        if (model.isRunning) {
            model.stop()
            return true
        }
        return false
    }

    protected fun startCountDown(): Boolean {
        // Stopping any running count-down first makes this a restart rather than a second
        // concurrent one.
        cancelCountDown()
        val preferApp = targetInfo
        if (preferApp.isEnabled) {
            model.start(preferApp, this)
            return true
        }
        return false
    }

    /**
     * Returns true when this call acted by launching or by showing the sheet. With no rows it
     * reports to onNoAppsFound and returns false. An enabled preferred app whose computed
     * count-down is 0 ms is launched at once.
     */
    protected fun handleBack(): Boolean {
        if (adapter.itemCount == 0) {
            onNoAppsFound()
            return false
        }
        if (targetInfo.isEnabled) {
            val timeout = model.computeCountDownMillis(this, targetInfo)
            if (timeout == 0L) {
                launchPackage(targetInfo.packageName)
                return true
            }
        }
        if (isGrayBackgroundGone) {
            showBottomSheet()
            return true
        }
        return false
    }

    protected fun refreshResolveList() {
        // launchPackage may have left a package set, which would limit the query to that one app.
        targetIntent.setPackage(null)
        val preferApp = targetInfo
        val preferredPackage = preferApp.packageName
        // Set before the diff is dispatched, so any row that is rebound gets the current
        // preferred-app color.
        adapter.targetComponent = ComponentName(preferredPackage, "")

        val items = PackageUtils.queryAppInfos(this, targetIntent, false)
        val newItems = items.mapTo(ArrayList(items.size)) { ResolveItem(it) }

        // Only the first row whose package matches is marked; the loop stops at that match.
        for (item in newItems) {
            if (item.item.packageName == preferApp.packageName) {
                item.markSelected()
                break
            }
        }

        // Excluded rows are removed after marking, so an excluded preferred app does not appear.
        val iterator = newItems.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (excludedPackages?.contains(next.item.packageName) == true) {
                iterator.remove()
            }
        }

        for (e in newItems) {
            if (stickApps.contains(e.item.packageName)) {
                // Marking sticky after selected overwrites the priority, so a preferred app that
                // is also sticky sorts with the sticky group.
                e.markSticky()
            }
        }
        newItems.sort()

        // Move detection is on, so reordering caused by a sticky toggle animates as moves rather
        // than remove and insert.
        val result = DiffUtil.calculateDiff(ResolveDiffCallback(adapter.items, newItems), true)
        result.dispatchUpdatesTo(adapter)
        adapter.items = newItems
    }

    private class ResolveDiffCallback(
        private val oldList: List<ResolveItem>,
        private val newList: List<ResolveItem>,
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size

        /**
         * Identity comes from the item's packageName, while content equality compares the whole
         * AppInfo. A change in label or icon rebinds the row instead of moving it.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].item.packageName == newList[newItemPosition].item.packageName
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].item == newList[newItemPosition].item
        }
    }

    private class ResolveItem(val item: AppInfo) : Comparable<ResolveItem> {
        // Lower values sort first: sticky apps, then the preferred app, then the rest by label.
        private var priority: Int = 0

        fun markSelected() {
            priority = Int.MIN_VALUE + 2
        }

        fun markSticky() {
            priority = Int.MIN_VALUE + 1
        }

        override fun compareTo(other: ResolveItem): Int {
            // Subtraction cannot overflow for the three priorities in use: sticky minus normal is
            // Int.MIN_VALUE + 1, negative, and normal minus selected is Int.MAX_VALUE - 1,
            // positive.
            val result = priority - other.priority
            if (result == 0) {
                // Rows of equal priority are ordered by comparing labels, which is case-sensitive
                // if the label is a String.
                return item.label.compareTo(other.item.label)
            }
            return result
        }
    }
}
