/*
 * Shows the user's profile tab. It covers the login state, the nickname and bio, three counter
 * pills, the current lure mission and the first saved clips, plus menu rows that open other
 * screens. onViewCreated looks up the views and wires the click handlers once. onResume calls
 * refreshLoginState and refreshStats every time the tab returns, so changes made in other screens
 * appear on return. Login goes through an Activity Result launcher, and logout through a confirm
 * dialog that clears UserPrefs.
 */
package com.example.androidemptyproject.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.luremission.LureMissionListActivity
import com.example.androidemptyproject.ui.mikan.ClipBoxActivity
import com.example.androidemptyproject.ui.mine.AboutActivity
import com.example.androidemptyproject.ui.mine.ArticleListActivity
import com.example.androidemptyproject.ui.mine.BadgeListActivity
import com.example.androidemptyproject.ui.mine.EditProfileBottomSheet
import com.example.androidemptyproject.ui.mine.FaqActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.UserPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/** 我的：分段卡片布局、登录状态、资料与统计 */
class MineFragment : Fragment() {

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is started. The state is refreshed only when the result is RESULT_OK and
     * the success extra is true.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A null result intent or a missing extra both count as a failed login.
            val loginSucceeded = result.data?.getBooleanExtra(LoginActivity.EXTRA_LOGIN_SUCCESS, false) ?: false
            if (loginSucceeded) refreshLoginState()
        }
    }

    /**
     * These lateinit views are assigned in onViewCreated. refreshLoginState and refreshStats read
     * them, which works because onResume always follows onViewCreated.
     */
    private lateinit var tvLoginHint: TextView
    private lateinit var btnLogout: MaterialButton
    private lateinit var tvNickname: TextView
    private lateinit var tvBio: TextView
    private lateinit var tvMissionTitle: TextView
    private lateinit var tvMissionStatus: TextView
    private lateinit var tvClipEmpty: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_mine)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_mine,
            R.string.banner_mine_title,
            R.string.banner_mine_sub
        )
        // These lookups must finish before any listener or refresh touches the fields.
        tvLoginHint = view.findViewById(R.id.tv_login_hint)
        btnLogout = view.findViewById(R.id.btn_logout)
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvBio = view.findViewById(R.id.tv_bio)
        tvMissionTitle = view.findViewById(R.id.tv_mission_title)
        tvMissionStatus = view.findViewById(R.id.tv_mission_status)
        tvClipEmpty = view.findViewById(R.id.tv_clip_empty)

        // Each pill is an included layout with the same inner ids. Only the label is set here;
        // refreshStats fills pill_num later by searching inside each pill root.
        bindPill(view.findViewById(R.id.pill_clue), R.string.mine_stat_clue)
        bindPill(view.findViewById(R.id.pill_note), R.string.mine_stat_note)
        bindPill(view.findViewById(R.id.pill_badge), R.string.mine_stat_badge)
        bindMenuTitles(view)

        // The hint text doubles as a toggle: when logged in it asks to confirm logout, otherwise
        // it starts the login screen.
        tvLoginHint.setOnClickListener {
            if (UserPrefs.isLoggedIn) showLogoutConfirm() else goLogin()
        }
        btnLogout.setOnClickListener { showLogoutConfirm() }

        view.findViewById<View>(R.id.btn_open_mission).setOnClickListener {
            startActivity(Intent(requireContext(), LureMissionListActivity::class.java))
        }
        view.findViewById<View>(R.id.card_mission_board).setOnClickListener {
            startActivity(Intent(requireContext(), LureMissionListActivity::class.java))
        }
        // The clue and note pills switch tabs in the host instead of opening a screen. Under any
        // other host activity the safe cast yields null and the tap does nothing.
        view.findViewById<View>(R.id.pill_clue).setOnClickListener {
            (activity as? MainActivity)?.switchToTab(R.id.tab_home)
        }
        view.findViewById<View>(R.id.pill_note).setOnClickListener {
            (activity as? MainActivity)?.switchToTab(R.id.tab_center)
        }
        view.findViewById<View>(R.id.pill_badge).setOnClickListener {
            startActivity(Intent(requireContext(), BadgeListActivity::class.java))
        }
        // Both clip cells open the whole clip box, not the clip shown in that cell.
        val openClip = { startActivity(Intent(requireContext(), ClipBoxActivity::class.java)) }
        view.findViewById<View>(R.id.clip_cell_0).setOnClickListener { openClip() }
        view.findViewById<View>(R.id.clip_cell_1).setOnClickListener { openClip() }
        view.findViewById<View>(R.id.row_edit_profile).setOnClickListener { showEditProfile() }
        view.findViewById<View>(R.id.row_fav).setOnClickListener {
            // Favourites and reading history share one list screen, chosen by the mode constant.
            startActivity(ArticleListActivity.intent(requireContext(), ArticleListActivity.MODE_FAV))
        }
        view.findViewById<View>(R.id.row_read).setOnClickListener {
            startActivity(ArticleListActivity.intent(requireContext(), ArticleListActivity.MODE_READ))
        }
        view.findViewById<View>(R.id.row_faq).setOnClickListener {
            startActivity(Intent(requireContext(), FaqActivity::class.java))
        }
        view.findViewById<View>(R.id.row_about).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        // The privacy and agreement rows open fixed web pages, each titled from a string resource.
        view.findViewById<View>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://app.example/agreement/privacy",
                getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<View>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://app.example/agreement/user",
                getString(R.string.user_agreement_title)
            )
        }
    }

    private fun bindPill(root: View, labelRes: Int) {
        root.findViewById<TextView>(R.id.pill_label).setText(labelRes)
    }

    /**
     * Menu rows reuse one row layout with an inner row_title. The safe calls skip any row or title
     * view missing from the layout instead of crashing.
     */
    private fun bindMenuTitles(root: View) {
        val titles = mapOf(
            R.id.row_edit_profile to "编辑昵称与签名",
            R.id.row_fav to "我的收藏",
            R.id.row_read to "阅读记录",
            R.id.row_faq to "常见问题",
            R.id.row_about to "关于",
            R.id.row_privacy to getString(R.string.privacy_policy_link),
            R.id.row_agreement to getString(R.string.user_agreement_link)
        )
        titles.forEach { (rowId, title) ->
            root.findViewById<View>(rowId)?.findViewById<TextView>(R.id.row_title)?.text = title
        }
    }

    /**
     * Refreshing on every resume picks up a login, profile edits or new clips made while another
     * screen was on top.
     */
    override fun onResume() {
        super.onResume()
        refreshLoginState()
        refreshStats()
    }

    private fun refreshStats() {
        // A blank stored value falls back to placeholder text, for both the nickname and the bio.
        val nick = JournalPrefs.nickname.ifBlank { "钓友" }
        tvNickname.text = nick
        tvBio.text = JournalPrefs.bio.ifBlank { "写一句签名，记录你的渔路" }

        // The badge pill shows how many of the computed badges are unlocked, not the total number
        // of badges.
        val badges = BadgeCalculator.computeMikan()
        view?.findViewById<View>(R.id.pill_clue)?.findViewById<TextView>(R.id.pill_num)?.text =
            ClueStore.count().toString()
        view?.findViewById<View>(R.id.pill_note)?.findViewById<TextView>(R.id.pill_num)?.text =
            FieldNoteStore.count().toString()
        view?.findViewById<View>(R.id.pill_badge)?.findViewById<TextView>(R.id.pill_num)?.text =
            BadgeCalculator.unlockedCount(badges).toString()

        // The repository work runs in lifecycleScope, so the coroutine is cancelled when the
        // fragment is destroyed. The mission card and clip cells are filled after the synchronous
        // counters above.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val missions = repo.getLureMissions()
            // Picks the newest active mission, or the newest of all missions when none is active,
            // and null only for an empty list. Example: A (createdAt 5, status "done") and B
            // (createdAt 3, "logging") give active = [B], so B is shown even though A is newer.
            val active = missions.filter { it.status != "done" && it.closedAt == null }
            val mission = active.maxByOrNull { it.createdAt } ?: missions.maxByOrNull { it.createdAt }
            if (mission != null) {
                // When the mission's clue is not found or has no nickname, the title uses a
                // generic spot word.
                val clue = ClueStore.byId(mission.clueId)
                val spot = clue?.nickname ?: "觅点"
                val target = mission.targetSpecies.ifBlank { "—" }
                tvMissionTitle.text = getString(R.string.mine_mission_title_fmt, spot, target)
                tvMissionStatus.text = missionStatusLabel(mission.status)
            } else {
                // With no missions, the card shows the empty title and the draft status.
                tvMissionTitle.setText(R.string.mine_mission_empty_title)
                tvMissionStatus.setText(R.string.mine_mission_status_draft)
            }

            // At most two clips are shown, in the order ClipStore.all returns them.
            val clips = ClipStore.all().take(2)
            val cell0 = view?.findViewById<View>(R.id.clip_cell_0)
            val cell1 = view?.findViewById<View>(R.id.clip_cell_1)
            // With zero clips the empty text shows and both cells are hidden.
            if (clips.isEmpty()) {
                tvClipEmpty.visibility = View.VISIBLE
                cell0?.visibility = View.GONE
                cell1?.visibility = View.GONE
            } else {
                tvClipEmpty.visibility = View.GONE
                cell0?.visibility = View.VISIBLE
                // With one clip the second cell is INVISIBLE rather than GONE, so it keeps its
                // layout space.
                cell1?.visibility = if (clips.size > 1) View.VISIBLE else View.INVISIBLE
                // A clip with a blank excerpt shows its side note instead.
                cell0?.findViewById<TextView>(R.id.tv_clip_excerpt)?.text = clips[0].excerpt.ifBlank { clips[0].sideNote }
                if (clips.size > 1) {
                    cell1?.findViewById<TextView>(R.id.tv_clip_excerpt)?.text = clips[1].excerpt.ifBlank { clips[1].sideNote }
                }
            }
        }
    }

    /**
     * A mission whose log is written ("logging") is in progress, and any unknown status shows as draft.
     */
    private fun missionStatusLabel(status: String): String = when (status) {
        "ready" -> getString(R.string.mine_mission_status_ready)
        "logging" -> getString(R.string.mine_mission_status_active)
        "closed" -> getString(R.string.mine_mission_status_done)
        else -> getString(R.string.mine_mission_status_draft)
    }

    /**
     * The callback given to the sheet re-runs refreshStats, so a changed nickname or bio shows as
     * soon as the sheet calls it.
     */
    private fun showEditProfile() {
        EditProfileBottomSheet.show(this) { refreshStats() }
    }

    private fun refreshLoginState() {
        // getString needs an attached fragment, and this can be called from the login result or
        // the dialog, so it returns early when not added.
        if (!isAdded) return
        if (UserPrefs.isLoggedIn) {
            tvLoginHint.text = getString(R.string.mine_logout)
            btnLogout.visibility = View.VISIBLE
        } else {
            tvLoginHint.text = getString(R.string.mine_login_now)
            btnLogout.visibility = View.GONE
        }
    }

    private fun goLogin() {
        // The result comes back through loginLauncher, which refreshes the UI only on a confirmed
        // success.
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun showLogoutConfirm() {
        // Cancel closes the dialog without changes. Confirm clears UserPrefs only; the
        // JournalPrefs nickname and bio stay as they are.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_logout_confirm_title)
            .setMessage(R.string.mine_logout_confirm_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // The UI is refreshed after clearing so the hint switches to the login prompt and
                // the logout button is hidden before the toast appears.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
