/*
 * Shows the PDF viewer settings screen. It reads the current values from the shared Preference,
 * shows them in four switches and two spinners, and writes each user change straight back with
 * save(). onCreate must call loadPreference before it builds the page-direction adapter, because
 * the intent's isRightComics flag picks which direction list is used. initLayout runs last so the
 * widgets start from the stored values. Scroll mode greys out and disables the page-direction,
 * two-page and volume-key controls. Only a page-direction change sets the changed flag, and onStop
 * then relaunches PdfViewerActivity once the screen is finishing.
 */
package com.melveto.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.NextPageEffect
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityPdfSettingBinding
import com.melveto.pdfreader.PdfPlayer

class PdfSettingActivity: AppCompatActivity(), AdapterView.OnItemSelectedListener {
	// Preference
	private lateinit var pref: Preference
	private lateinit var pdfPlayer: PdfPlayer

	private lateinit var effectAdapter: ArrayAdapter<CharSequence>
	private lateinit var moveAdapter: ArrayAdapter<CharSequence>
	/**
	 * Set only by changePageDirection when the stored direction really changes, and cleared in
	 * onStop so the viewer is relaunched at most once.
	 */
	private var changed: Boolean = false

	/**
	 * Local copies of the stored settings, filled by loadPreference. changePageEffect and
	 * changePageDirection compare against them to skip unchanged values, while the switch handlers
	 * always write.
	 */
	private var isScrollViewPdf: Boolean = false
	private var isTwoPageViewPdf: Boolean = false
	private lateinit var pageEffect: NextPageEffect

	private var isPageMoveOnVolumeKey: Boolean = false
	private var isWakeMode: Boolean = false

	// 진입 시 전달된 우철 만화 여부
	private var isRightComics: Boolean = false
	// 페이지 이동 방향
	private var pageDirection: Int = 0

	private lateinit var binding: ActivityPdfSettingBinding
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

		binding= ActivityPdfSettingBinding.inflate(layoutInflater)
		setContentView(binding.root)

		// Both singletons are force-unwrapped, so the activity throws if BookPlayer returns null
		// for either here.
		pref = BookPlayer.getInstance().getPreference()!!
		pdfPlayer = BookPlayer.getInstance().getPdfPlayer()!!

		// Must run before the direction adapter is picked below and before initLayout reads these
		// fields.
		loadPreference(intent)

		// 바깥 영역 터치 시 닫기
		binding.top?.setOnClickListener { finish() }
		binding.bottom?.setOnClickListener { finish() }
		binding.left?.setOnClickListener { finish() }
		binding.right?.setOnClickListener { finish() }

		// Reports RESULT_CANCELED, but values already passed to pref.save() stay stored.
		binding.vsettingMenu.backBtn.setOnClickListener {
			setResult(Activity.RESULT_CANCELED)
			finish()
		}

		// 화면에 보이는 상태에서만 스위치 변경을 반영
		binding.vsettingViewerScrollPdf.scrollModeSwitch.setOnCheckedChangeListener { _, isChecked ->
			if (binding.vsettingViewerScrollPdf.scrollModeSwitch.isShown) {
				changedSwitch(binding.vsettingViewerScrollPdf.scrollModeSwitch, isChecked)
			}
		}
		binding.vsettingViewerDoublePdf.twoPageModeSwitch.setOnCheckedChangeListener { _, isChecked ->
			if (binding.vsettingViewerDoublePdf.twoPageModeSwitch.isShown) {
				changedSwitch(binding.vsettingViewerDoublePdf.twoPageModeSwitch, isChecked)
			}
		}

		// The order of page_effect_array must match the index-to-effect mapping used in initLayout
		// and onItemSelected (0 splash, 1 slide, 2 none).
		this.effectAdapter = ArrayAdapter.createFromResource(this, R.array.page_effect_array, R.layout.appsetting_spinner_textview)
		effectAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)
		binding.vsettingPageEffect.changePageEffect.setAdapter(effectAdapter)
		// This activity listens to both spinners, and onItemSelected tells them apart by comparing
		// the AdapterView.
		binding.vsettingPageEffect.changePageEffect.setOnItemSelectedListener(this)
		binding.vsettingPageEffect.pageEffectBtn.setOnClickListener { binding.vsettingPageEffect.changePageEffect.performClick() }

		binding.vsettingVolumekey.volumeKeySwitch.setOnCheckedChangeListener { _, isChecked ->
			if (binding.vsettingVolumekey.volumeKeySwitch.isShown) {
				changedSwitch(binding.vsettingVolumekey.volumeKeySwitch, isChecked)
			}
		}
		binding.vsettingWakeMode.wakeModeSwitch.setOnCheckedChangeListener { _, isChecked ->
			if (binding.vsettingWakeMode.wakeModeSwitch.isShown) {
				changedSwitch(binding.vsettingWakeMode.wakeModeSwitch, isChecked)
			}
		}

		// Right-bound and left-bound books use different direction lists, and changePageDirection
		// converts their positions differently.
		if(isRightComics){
			this.moveAdapter = ArrayAdapter.createFromResource(this, R.array.rightComicsPageMove, R.layout.appsetting_spinner_textview)
		}
		else{
			this.moveAdapter = ArrayAdapter.createFromResource(this, R.array.leftComicsPageMove, R.layout.appsetting_spinner_textview)
		}

		moveAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)
		binding.vsettingPageMovePdf.pageDirectionSpinner.setAdapter(moveAdapter)
		binding.vsettingPageMovePdf.pageDirectionSpinner.setOnItemSelectedListener(this)
		binding.vsettingPageMovePdf.pageDirectionBtn.setOnClickListener { binding.vsettingPageMovePdf.pageDirectionSpinner.performClick() }
		// Listeners are attached before this, so the setSelection calls may reach onItemSelected.
		// A selection that maps back to the stored value is not saved again.
		initLayout()
	}

	override fun onStop() {
		// isFinishing tells leaving the screen apart from merely being covered. The flag is
		// cleared before startActivity so a later stop cannot launch the viewer again.
		if (changed && isFinishing) {
			changed = false
			val intent = Intent(this, PdfViewerActivity::class.java)
			startActivity(intent)
		}
		super.onStop()
	}

	private fun loadPreference(intent: Intent?) {
		this.isScrollViewPdf = pref.isScrollViewPdf()
		this.isTwoPageViewPdf = pref.isTwoPageViewPdf()
		this.pageEffect = pref.getNextPageEffect()

		this.isPageMoveOnVolumeKey = pref.isPageMoveOnVolumeKey()
		this.isWakeMode = pref.isWakeMode()

		if (intent != null) {
			this.isRightComics = intent.getBooleanExtra("isRightComics", false)
		}
		// Only one of the two stored directions is loaded, chosen by the flag read just above.
		this.pageDirection = if (isRightComics) { pref.getRightComicsPageDirection() } else { pref.getLeftComicsPageDirection() }
	}

	private fun initLayout() {
		// Setting isChecked fires the listeners, but during onCreate the switches are not yet
		// attached and shown, so the isShown guard keeps these assignments from being saved.
		binding.vsettingViewerScrollPdf.scrollModeSwitch.isChecked= this.isScrollViewPdf
		binding.vsettingViewerDoublePdf.twoPageModeSwitch.isChecked = this.isTwoPageViewPdf

		// Must mirror the mapping in onItemSelected, or reopening the screen would show a
		// different effect than the one stored.
		when(this.pageEffect) {
			NextPageEffect.SPLASH_APPEAR -> binding.vsettingPageEffect.changePageEffect.setSelection(0)
			NextPageEffect.SLIDE -> binding.vsettingPageEffect.changePageEffect.setSelection(1)
			NextPageEffect.NONE -> binding.vsettingPageEffect.changePageEffect.setSelection(2)
		}
		binding.vsettingVolumekey.volumeKeySwitch.isChecked= isPageMoveOnVolumeKey
		binding.vsettingWakeMode.wakeModeSwitch.isChecked = isWakeMode

		changeScrollView()

		if(this.isRightComics){
			// Right-bound values start at 1, so stored value 1 selects position 0 and value 3
			// selects position 2.
			binding.vsettingPageMovePdf.pageDirectionSpinner.setSelection(this.pageDirection - 1)
		}
		else{
			// A left-bound value of 0 leaves the spinner at its default position 0. Larger values
			// select value minus 1, for example 2 selects position 1.
			if (this.pageDirection > 0){ binding.vsettingPageMovePdf.pageDirectionSpinner.setSelection(this.pageDirection - 1) }
		}
	}

	// 스크롤 모드 관련 enable, disable 설정
	private fun changeScrollView(){
		// 스크롤 모드이면 disable, 그 외의 경우는 enable 처리
		if(isScrollViewPdf){
			binding.vsettingPageMovePdf.pageDirectionText.setTextColor(-0x1f1f20)
			binding.vsettingPageMovePdf.pageDirectionSpinner.setEnabled(false)
			binding.vsettingPageMovePdf.pageDirectionSpinner.setClickable(false)
			// INVISIBLE rather than GONE keeps the row's layout space while scroll mode is on.
			binding.vsettingPageMovePdf.pageDirectionSpinner.visibility= View.INVISIBLE
			binding.vsettingPageMovePdf.pageDirectionBtn.setImageDrawable(
				ContextCompat.getDrawable(
					this,
					R.drawable.serially_more_icon2
				)
			)
			binding.vsettingPageMovePdf.pageDirectionBtn.setEnabled(false)

			binding.vsettingViewerDoublePdf.twoPageModeText.setTextColor(-0x1f1f20)
			binding.vsettingViewerDoublePdf.twoPageModeSwitch.setEnabled(false)

			binding.vsettingVolumekey.volumeKeyText.setTextColor(-0x1f1f20)
			binding.vsettingVolumekey.volumeKeySwitch.setEnabled(false)
		}
		else{
			binding.vsettingPageMovePdf.pageDirectionText.setTextColor(-0x1000000)
			binding.vsettingPageMovePdf.pageDirectionSpinner.setEnabled(true)
			binding.vsettingPageMovePdf.pageDirectionSpinner.setClickable(true)
			binding.vsettingPageMovePdf.pageDirectionSpinner.visibility= View.VISIBLE
			binding.vsettingPageMovePdf.pageDirectionBtn.setImageDrawable(
				ContextCompat.getDrawable(
					this,
					R.drawable.serially_more_icon
				)
			)
			binding.vsettingPageMovePdf.pageDirectionBtn.setEnabled(true)

			binding.vsettingViewerDoublePdf.twoPageModeText.setTextColor(-0x1000000)
			binding.vsettingViewerDoublePdf.twoPageModeSwitch.setEnabled(true)

			binding.vsettingVolumekey.volumeKeyText.setTextColor(-0x1000000)
			binding.vsettingVolumekey.volumeKeySwitch.setEnabled(true)
		}
	}

	/**
	 * Saves only on a real change. It does not set changed, so an effect change alone does not
	 * make onStop reopen the viewer.
	 */
	private fun changePageEffect(code: NextPageEffect) {
		if (pageEffect != code) {
			pageEffect = code
			// Preference
			pref.setNextPageEffect(pageEffect)
			pref.save()
		}
	}

	// 스피너 위치를 저장값으로 변환 (우철은 항상 +1, 좌철은 0 이외의 위치만 +1)
	private fun changePageDirection(position: Int) {
		// Examples: right-bound position 0 gives 1 and position 2 gives 3. Left-bound position 0
		// gives 0 and position 1 gives 2, so left-bound values never equal 1.
		val nextPageDirection:Int = if(isRightComics) { position + 1 } else { if(position > 0){position + 1}else{position} }
		if (pageDirection != nextPageDirection) {
			changed = true
			pageDirection = nextPageDirection
			if (isRightComics) {
				// Preference
				pref.setRightComicsPageDirection(pageDirection)
			} else {
				pref.setLeftComicsPageDirection(pageDirection)
			}
			pref.save()
		}
	}

	/**
	 * Indexes outside 0 to 2 on the effect spinner match no branch and are ignored.
	 */
	override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
		//page effect
		if (adapterView == binding.vsettingPageEffect.changePageEffect) {
			when(i){
				0-> {changePageEffect(NextPageEffect.SPLASH_APPEAR)}
				1-> {changePageEffect(NextPageEffect.SLIDE)}
				2->{changePageEffect(NextPageEffect.NONE)}
			}
		}
		else if (adapterView == binding.vsettingPageMovePdf.pageDirectionSpinner){changePageDirection(i)}
	}

	/**
	 * Dispatches on the view id. The scroll and two-page switches also call changeViewerMode so
	 * the player applies the new mode at once. The scroll switch updates the enabled state through
	 * changeScrollView before saving.
	 */
	private fun changedSwitch(vv:SwitchCompat, isChecked:Boolean){
		when(vv.id){
			R.id.scrollModeSwitch->{
				isScrollViewPdf = isChecked
				changeScrollView()
				pref.setScrollViewPdf(isScrollViewPdf)
				pref.save()
				pdfPlayer.changeViewerMode()
			}
			R.id.twoPageModeSwitch->{
				isTwoPageViewPdf = isChecked
				pref.setTwoPageViewPdf(isTwoPageViewPdf)
				pref.save()
				pdfPlayer.changeViewerMode()
			}
			R.id.volumeKeySwitch->{
				isPageMoveOnVolumeKey = isChecked
				pref.setPageMoveOnVolumeKey(isPageMoveOnVolumeKey)
				pref.save()
			}
			R.id.wakeModeSwitch->{
				isWakeMode = isChecked
				pref.setWakeMode(isWakeMode)
				pref.save()
			}
			else->{}
		}
	}

	/**
	 * Required by the listener interface. Clearing a selection needs no handling.
	 */
	override fun onNothingSelected(adapterView: AdapterView<*>?){}
}
