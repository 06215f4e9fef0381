/*
 * A custom Android view runs the game loop for a GameEngine and draws its state inside a
 * letterboxed world rectangle. On each Choreographer frame, doFrame advances the engine in fixed
 * steps, requests a redraw and sends a UI snapshot through onSnapshot at most every 100 ms. onDraw
 * reads the engine's collections and maps their normalized 0..1 coordinates to pixels with
 * toScreen. It also lays out the upgrade and sell button rectangles, which onTouchEvent hit-tests
 * on the next tap before passing other taps to the engine as normalized coordinates. Every bitmap
 * draw shares one Paint, whose alpha each helper changes and then sets back to 255.
 */
package com.mirovel.beedefender.game

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import com.mirovel.beedefender.R
import kotlin.math.max
import kotlin.math.min

/**
 * The JvmOverloads constructors leave engine unassigned, and only the (context, engine)
 * constructor sets it. A frame, draw or touch that reaches engine before then throws
 * UninitializedPropertyAccessException.
 */
class BeeDefenderGameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Choreographer.FrameCallback {

    /**
     * The private setter means nothing outside this class can replace the engine after
     * construction.
     */
    lateinit var engine: GameEngine
        private set

    constructor(context: Context, engine: GameEngine) : this(context) {
        this.engine = engine
    }

    /**
     * This paint is shared by all bitmap draws. drawGridSpriteFrameFitCentered, drawFitCentered
     * and drawCentered set its alpha for one draw and reset it to 255, so a later draw never
     * inherits another sprite's fade.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val hpBackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    private val hpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF63F56B.toInt() }
    private val hpRedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF4A4A.toInt() }
    private val upgradeButtonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF69C92A.toInt() }
    private val sellButtonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFA429.toInt() }
    /**
     * These two rectangles are rebuilt by drawSelectedTowerActions on every onDraw and read by
     * onTouchEvent. An empty rectangle means the button was not drawn in the last frame and must
     * not react to taps.
     */
    private val upgradeButtonRect = RectF()
    private val sellButtonRect = RectF()
    private val debugPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // Scaling by display density keeps the debug text about the same physical size on any
        // screen.
        textSize = 11f * resources.displayMetrics.density
        setShadowLayer(3f, 1f, 1f, Color.BLACK)
    }
    /**
     * This flag, taken from the application's manifest flags, is the only switch for the FPS and
     * count overlay drawn at the end of onDraw.
     */
    private val isDebuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /**
     * The world rectangle stays empty until the first onSizeChanged, and onDraw draws only the
     * background while it is empty.
     */
    private val worldRect = RectF()

    // Fixed-step game loop driven by Choreographer frames.
    private val fixedStep = 1f / 60f
    /**
     * The running flag prevents double-posting on attach and stops an already dispatched doFrame
     * from reposting after detach.
     */
    private var running = false
    /**
     * A value of 0 marks "no previous frame", so the first frame after attach measures a dt of
     * zero.
     */
    private var lastFrameNanos = 0L
    /**
     * The accumulator holds simulated time not yet consumed by engine.update; after the update
     * loop it is normally below one fixed step.
     */
    private var accumulator = 0f
    private var lastSnapshotNanos = 0L
    /**
     * This callback is invoked from doFrame at most once per 100 ms, and again right after every
     * handled tap, so the UI sees tap results without waiting for the next tick.
     */
    var onSnapshot: ((GameUiSnapshot) -> Unit)? = null
    /**
     * The FPS fields count frames over a window of at least one second. fps holds the last
     * measured rate and is only shown in the debug overlay.
     */
    private var fpsWindowStart = 0L
    private var fpsFrames = 0
    private var fps = 0f

    /**
     * inScaled = false decodes the resource at its file's pixel size without density scaling.
     * requireNotNull turns a failed decode into an IllegalArgumentException during construction.
     */
    private fun bitmap(resId: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inScaled = false }
        return requireNotNull(BitmapFactory.decodeResource(resources, resId, options))
    }

    /**
     * All sprites are decoded eagerly when the view is constructed and kept for its lifetime.
     */
    private val mapBitmap = bitmap(R.drawable.world1_level1_map)
    private val buildSelectedBitmap = bitmap(R.drawable.build_spot_selected)
    private val buildButtonBitmap = bitmap(R.drawable.build_button)
    private val cannonBaseBitmap = bitmap(R.drawable.bee_cannon_base)
    private val cannonFrame1Bitmap = bitmap(R.drawable.bee_cannon_f1)
    private val cannonFrame2Bitmap = bitmap(R.drawable.bee_cannon_f2)
    private val cannonFrame3Bitmap = bitmap(R.drawable.bee_cannon_f3)
    private val cannonFrame4Bitmap = bitmap(R.drawable.bee_cannon_f4)
    private val cannonFrame5Bitmap = bitmap(R.drawable.bee_cannon_f5)
    private val cannonFrame6Bitmap = bitmap(R.drawable.bee_cannon_f6)
    private val projectileBitmap = bitmap(R.drawable.bee_cannon_projectile)
    private val projectileLevel2Bitmap = bitmap(R.drawable.bee_cannon_projectile_level2)
    private val projectileLevel3Bitmap = bitmap(R.drawable.bee_cannon_projectile_level3)
    private val hitBitmap = bitmap(R.drawable.bee_cannon_hit)
    private val enemySpriteSheetBitmap = bitmap(R.drawable.enemy_crawler_sprite_sheet)
    private val bossSpriteSheetBitmap = bitmap(R.drawable.enemy_spider_boss_sprite_sheet)
    private val upgradeIconBitmap = bitmap(R.drawable.upgrade_icon)
    private val sellIconBitmap = bitmap(R.drawable.sell_icon)

    /**
     * Resetting lastFrameNanos and the accumulator means the time spent detached is never
     * simulated when the loop restarts.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!running) {
            running = true
            lastFrameNanos = 0L
            accumulator = 0f
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Removing the pending callback, together with clearing running, ends the self-reposting loop
     * in doFrame.
     */
    override fun onDetachedFromWindow() {
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateWorldRect(w.toFloat(), h.toFloat())
    }

    // The world keeps a 20:9 aspect and is letterboxed inside the view.
    private fun updateWorldRect(w: Float, h: Float) {
        // A zero or negative size leaves the previous world rectangle unchanged.
        if (w <= 0f || h <= 0f) return
        val viewRatio = w / h
        // A view wider than the world ratio keeps its full height and is padded left and right.
        // For example, a view 1000 px tall gets a width of 1000 × GAME_WORLD_ASPECT, centered with
        // equal bars on each side. A narrower view keeps its full width and is padded above and
        // below instead.
        if (viewRatio >= GAME_WORLD_ASPECT) {
            val drawWidth = h * GAME_WORLD_ASPECT
            val left = (w - drawWidth) / 2f
            worldRect.set(left, 0f, left + drawWidth, h)
        } else {
            val drawHeight = w / GAME_WORLD_ASPECT
            val top = (h - drawHeight) / 2f
            worldRect.set(0f, top, w, top + drawHeight)
        }
    }

    /**
     * The loop converts frame time to seconds, clamps it, banks it in the accumulator and runs
     * engine.update in 1/60 s steps. It then redraws, sends snapshots, measures FPS and posts
     * itself for the next frame.
     */
    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        if (lastFrameNanos == 0L) lastFrameNanos = frameTimeNanos
        val rawDt = ((frameTimeNanos - lastFrameNanos).toDouble() / 1_000_000_000.0).toFloat()
        lastFrameNanos = frameTimeNanos
        // If the app was paused or the GC hiccuped, do not let the game jump.
        val dt = rawDt.coerceIn(0f, 0.05f)
        accumulator += dt

        var updates = 0
        // Catch-up is capped at four engine updates per frame.
        while (accumulator >= fixedStep && updates < 4) {
            engine.update(fixedStep)
            accumulator -= fixedStep
            updates++
        }

        // If more than two steps are still pending after four updates, the backlog is dropped to
        // one step so the loop cannot fall ever further behind. The discarded time is never
        // simulated.
        if (updates == 4 && accumulator > fixedStep * 2f) {
            accumulator = fixedStep
        }

        // Do not spend CPU redrawing the same paused gameplay frame.
        // Input still invalidates instantly.
        if (!engine.paused || engine.gameOver || engine.levelComplete) {
            // A paused game that is neither over nor complete is not redrawn from here, but taps
            // still call invalidate themselves.
            invalidate()
        }

        // Send UI state at 10 Hz, not every frame.
        if (frameTimeNanos - lastSnapshotNanos >= 100_000_000L) {
            lastSnapshotNanos = frameTimeNanos
            onSnapshot?.invoke(engine.snapshot())
        }

        if (fpsWindowStart == 0L) fpsWindowStart = frameTimeNanos
        fpsFrames++
        val fpsElapsed = frameTimeNanos - fpsWindowStart
        if (fpsElapsed >= 1_000_000_000L) {
            // For example, 61 frames over 1_016_000_000 ns gives about 60.04 FPS. The counter then
            // restarts from this frame.
            fps = fpsFrames * 1_000_000_000f / fpsElapsed.toFloat()
            fpsFrames = 0
            fpsWindowStart = frameTimeNanos
        }

        // Reposting from inside the callback keeps the loop alive until onDetachedFromWindow
        // removes it.
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * The draw order sets the layering: map, build-spot highlight, towers, projectiles, hit
     * flashes, enemies with HP bars, action buttons, then the debug text.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This fills the whole view, so the letterbox bars outside worldRect get this color.
        canvas.drawColor(0xFF17310A.toInt())
        if (worldRect.width() <= 0f || worldRect.height() <= 0f) return

        canvas.drawBitmap(mapBitmap, null, worldRect, paint)

        // Only a selected empty spot gets the highlight and the build button, which is placed
        // where the engine's buildButtonCenter puts it.
        val buildSpot = engine.selectedEmptySpot()
        if (buildSpot != null) {
            val p = toScreen(buildSpot.x, buildSpot.y)
            drawCentered(canvas, buildSelectedBitmap, p.first, p.second, worldRect.height() * 0.105f, 0f, 235)
            val buttonPos = engine.buildButtonCenter(buildSpot)
            val bp = toScreen(buttonPos.x, buttonPos.y)
            drawCentered(canvas, buildButtonBitmap, bp.first, bp.second, worldRect.height() * 0.125f, 0f, 255)
        }

        engine.towers.values.forEach { tower ->
            val spot = engine.buildSpots().firstOrNull { it.id == tower.spotId } ?: return@forEach
            val p = toScreen(spot.x, spot.y)
            // Levels 1 and 2 grow the sprite, and any other level uses 1.34. For example, with a
            // world 1000 px tall, a level 2 base is 1000 × 0.120 × 1.24 = 148.8 px.
            val towerScale = when (tower.level) {
                1 -> 1.12f
                2 -> 1.24f
                else -> 1.34f
            }
            val baseSize = worldRect.height() * 0.120f * towerScale
            val barrelMaxWidth = worldRect.height() * 0.145f * towerScale
            val barrelMaxHeight = worldRect.height() * 0.165f * towerScale

            drawCentered(canvas, cannonBaseBitmap, p.first, p.second, baseSize, 0f, 255)

            // fireStage 2 and 3 both show frame 2, stage 4 shows frame 3 and stage 5 shows frame
            // 4. Any other stage falls to the idle art: frame 6 between waves, or the idlePhase3
            // cycle during a wave or after game over.
            val cannonBitmap = when (tower.fireStage) {
                2 -> cannonFrame2Bitmap
                3 -> cannonFrame2Bitmap
                4 -> cannonFrame3Bitmap
                5 -> cannonFrame4Bitmap
                else -> if (!engine.waveInProgress && !engine.gameOver) {
                    cannonFrame6Bitmap
                } else {
                    // Idle animation cycle during a wave or after game over.
                    when (engine.idlePhase3()) {
                        // Phase 0 shows frame 1, phase 1 shows frame 2, and any other phase value
                        // shows frame 5.
                        0 -> cannonFrame1Bitmap
                        1 -> cannonFrame2Bitmap
                        else -> cannonFrame5Bitmap
                    }
                }
            }

            // Convert the aim angle into the art's rotation.
            drawFitCentered(
                canvas,
                cannonBitmap,
                p.first,
                p.second,
                barrelMaxWidth,
                barrelMaxHeight,
                tower.aimAngle - 90f,
                255
            )
        }

        engine.projectiles.forEach { projectile ->
            val p = toScreen(projectile.x, projectile.y)
            // Level 2 and 3 projectiles use their own art, and any other level uses the base
            // sprite. Each one fits a square 6% of the world height and is rotated by its own
            // angle, without the 90° offset used for the barrel.
            val projectileBitmapForLevel = when (projectile.towerLevel) {
                2 -> projectileLevel2Bitmap
                3 -> projectileLevel3Bitmap
                else -> projectileBitmap
            }
            drawFitCentered(
                canvas,
                projectileBitmapForLevel,
                p.first,
                p.second,
                worldRect.height() * 0.060f,
                worldRect.height() * 0.060f,
                projectile.angle,
                255
            )
        }

        engine.hitEffects.forEach { fx ->
            val p = toScreen(fx.x, fx.y)
            // t is 0 when the effect spawns with life equal to maxLife and reaches 1 when life
            // reaches 0. Over that span the size grows from 6.5% to 9% of the world height.
            val t = (1f - fx.life / fx.maxLife).coerceIn(0f, 1f)
            val size = worldRect.height() * (0.065f + t * 0.025f)
            // Fade the expanding flash out, but keep it visible.
            val alpha = (255f * (1f - t)).toInt().coerceIn(45, 255)
            drawCentered(canvas, hitBitmap, p.first, p.second, size, 0f, alpha)
        }

        engine.enemies.forEach { enemy ->
            val lp = engine.enemyPosition(enemy)
            val p = toScreen(lp.x, lp.y)
            // The boss is drawn at 0.42 of the world height, five times the crawler's 0.084.
            val uiScale = if (enemy.isBoss) 0.42f else 0.084f
            val enemySize = worldRect.height() * uiScale
            val enemySheet = if (enemy.isBoss) bossSpriteSheetBitmap else enemySpriteSheetBitmap
            val spriteColumns = if (enemy.isBoss) 6 else 3
            val spriteRows = if (enemy.isBoss) 1 else 2
            // The engine supplies the frame index, and drawGridSpriteFrameFitCentered clamps it to
            // the sheet's cell count.
            val spriteFrame = if (enemy.isBoss) engine.bossVisualFrame(enemy) else engine.enemyVisualFrame(enemy)

            // The boss is drawn unrotated, while the crawler is turned to engine.enemyAngle. Both
            // use a box slightly wider than tall.
            if (enemy.isBoss) {
                // Boss sheet: 6 columns, 1 row.
                drawGridSpriteFrameFitCentered(
                    canvas,
                    enemySheet,
                    spriteFrame,
                    spriteColumns,
                    spriteRows,
                    p.first,
                    p.second,
                    enemySize * 1.15f,
                    enemySize,
                    0f,
                    255,
                    false
                )
            } else {
                // Crawler sheet: 3 columns, 2 rows, rotated to the movement angle.
                drawGridSpriteFrameFitCentered(
                    canvas,
                    enemySheet,
                    spriteFrame,
                    spriteColumns,
                    spriteRows,
                    p.first,
                    p.second,
                    enemySize * 1.25f,
                    enemySize,
                    engine.enemyAngle(enemy),
                    255
                )
            }

            // HP bars are drawn only for living enemies. They sit 0.64 of the sprite size above
            // its center and are at least 4 px tall.
            if (!enemy.isDead) {
                val barW = enemySize * if (enemy.isBoss) 0.96f else 0.78f
                val barH = max(4f, worldRect.height() * 0.006f)
                val y = p.second - enemySize * 0.64f
                val x = p.first - barW / 2f
                val r = barH / 2f

                // Example: with greenHpMax 100, redHpMax 50 and hp 120, green is 70 (70%) and red
                // is full. At hp 30, green is 0 and red is 30/50 = 60%. The max(1, …) guards keep
                // a zero maximum from dividing by zero.
                if (enemy.redHpMax > 0) {
                    // Dual HP model: the green HP is lost first; the red bar
                    // drains only once the green HP reaches 0.
                    val greenCurrent = (enemy.hp - enemy.redHpMax).coerceAtLeast(0)
                    val redCurrent = min(enemy.hp, enemy.redHpMax)
                    // The red bar sits below the green one, with a gap of at least 2 px.
                    val redY = y + barH + max(2f, barH * 0.45f)
                    val greenRatio = (greenCurrent.toFloat() / max(1, enemy.greenHpMax)).coerceIn(0f, 1f)
                    val redRatio = if (greenCurrent > 0) {
                        1f
                    } else {
                        (redCurrent.toFloat() / max(1, enemy.redHpMax)).coerceIn(0f, 1f)
                    }

                    // Green bar background
                    canvas.drawRoundRect(x, y, x + barW, y + barH, r, r, hpBackPaint)
                    // The green fill is skipped at zero so no zero-width rounded rectangle is
                    // drawn.
                    if (greenCurrent > 0) {
                        canvas.drawRoundRect(x, y, x + barW * greenRatio, y + barH, r, r, hpPaint)
                    }

                    // Red bar: stays full while green HP remains.
                    canvas.drawRoundRect(x, redY, x + barW, redY + barH, r, r, hpBackPaint)
                    canvas.drawRoundRect(x, redY, x + barW * redRatio, redY + barH, r, r, hpRedPaint)
                } else {
                    // Enemies without red HP use a single green bar of hp over maxHp, clamped to
                    // 0..1.
                    val hpRatio = (enemy.hp.toFloat() / max(1, enemy.maxHp)).coerceIn(0f, 1f)
                    canvas.drawRoundRect(x, y, x + barW, y + barH, r, r, hpBackPaint)
                    canvas.drawRoundRect(x, y, x + barW * hpRatio, y + barH, r, r, hpPaint)
                }
            }
        }

        // Draw selected tower actions last so they are always visible above enemies,
        // projectiles and cannon parts. The colored squares are used as interaction
        // surfaces, with PNG icons drawn above them.
        drawSelectedTowerActions(canvas)

        // The overlay sits at the bottom-left of the world rectangle and shows the last FPS value
        // plus the enemy and projectile counts.
        if (isDebuggable) {
            val debugText = "${fps.toInt()} FPS  E:${engine.enemies.size}  P:${engine.projectiles.size}"
            canvas.drawText(debugText, worldRect.left + 10f, worldRect.bottom - 12f, debugPaint)
        }
    }

    /**
     * Every event returns true, because consuming ACTION_DOWN is what makes the view receive the
     * later ACTION_UP, and only ACTION_UP acts. Buttons are checked before the world, so a button
     * covering a spot takes the tap. Each handled tap pushes a fresh snapshot, redraws and calls
     * performClick for accessibility.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return true

        // The button rectangles come from the last onDraw, so a tap matches what the player saw on
        // screen.
        if (!upgradeButtonRect.isEmpty && upgradeButtonRect.contains(event.x, event.y)) {
            engine.upgradeSelectedTower()
            onSnapshot?.invoke(engine.snapshot())
            invalidate()
            performClick()
            return true
        }

        if (!sellButtonRect.isEmpty && sellButtonRect.contains(event.x, event.y)) {
            engine.sellSelectedTower()
            onSnapshot?.invoke(engine.snapshot())
            invalidate()
            performClick()
            return true
        }

        // Taps on the letterbox bars are ignored. Inside the world, the tap is normalized to 0..1;
        // for example, left 100 and width 2000 turn x = 1100 into nx = 0.5.
        if (!worldRect.contains(event.x, event.y)) return true
        val nx = (event.x - worldRect.left) / worldRect.width()
        val ny = (event.y - worldRect.top) / worldRect.height()
        engine.handleWorldTap(nx, ny)
        onSnapshot?.invoke(engine.snapshot())
        invalidate()
        performClick()
        return true
    }

    /**
     * This always reports the click as handled, whatever the superclass returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * toScreen is the inverse of the tap normalization in onTouchEvent and allocates a new Pair on
     * each call.
     */
    private fun toScreen(nx: Float, ny: Float): Pair<Float, Float> {
        return Pair(
            worldRect.left + worldRect.width() * nx,
            worldRect.top + worldRect.height() * ny
        )
    }

    /**
     * Both rectangles are cleared first, so whenever this returns early, neither button accepts
     * taps. selectedId is used both as the key into towers and as a build-spot id.
     */
    private fun drawSelectedTowerActions(canvas: Canvas) {
        upgradeButtonRect.setEmpty()
        sellButtonRect.setEmpty()
        if (engine.waveInProgress || engine.gameOver || engine.levelComplete) return
        val selectedId = engine.selectedTowerId ?: return
        val selectedTower = engine.towers[selectedId] ?: return
        val selectedSpot = engine.buildSpots().firstOrNull { it.id == selectedId } ?: return
        val pos = toScreen(selectedSpot.x, selectedSpot.y)

        // Buttons are 7.2% of the world height and are centered 9.5% of the world height above the
        // spot.
        val buttonSize = worldRect.height() * 0.072f
        val gap = buttonSize * 0.16f
        val centerY = pos.second - worldRect.height() * 0.095f
        val buttonRadius = buttonSize * 0.22f
        // Below level 3, the upgrade and sell buttons sit 0.56 button widths left and right of the
        // spot, which leaves a gap of 0.12 widths between them. At level 3 only the sell button
        // shows, centered on the spot.
        val canUpgrade = selectedTower.level < 3

        // Icon inset inside each button.
        val iconPadding = buttonSize * 0.10f

        if (canUpgrade) {
            val upgradeCenterX = pos.first - buttonSize * 0.56f
            upgradeButtonRect.set(
                upgradeCenterX - buttonSize / 2f,
                centerY - buttonSize / 2f,
                upgradeCenterX + buttonSize / 2f,
                centerY + buttonSize / 2f
            )
            canvas.drawRoundRect(upgradeButtonRect, buttonRadius, buttonRadius, upgradeButtonPaint)
            drawBitmapInsideRect(canvas, upgradeIconBitmap, upgradeButtonRect, iconPadding)
        }

        val sellCenterX = pos.first + if (canUpgrade) buttonSize * 0.56f else 0f
        sellButtonRect.set(
            sellCenterX - buttonSize / 2f,
            centerY - buttonSize / 2f,
            sellCenterX + buttonSize / 2f,
            centerY + buttonSize / 2f
        )
        canvas.drawRoundRect(sellButtonRect, buttonRadius, buttonRadius, sellButtonPaint)
        drawBitmapInsideRect(canvas, sellIconBitmap, sellButtonRect, iconPadding)
    }

    /**
     * The bitmap is fitted inside the padded rectangle while keeping its aspect ratio. For
     * example, a 100 px button with 10 px padding leaves 80×80, and a 2:1 icon is drawn at 80×40.
     */
    private fun drawBitmapInsideRect(canvas: Canvas, bitmap: Bitmap, target: RectF, padding: Float) {
        val availableW = target.width() - padding * 2f
        val availableH = target.height() - padding * 2f
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        var drawW = availableW
        var drawH = drawW / bitmapRatio
        if (drawH > availableH) {
            drawH = availableH
            drawW = drawH * bitmapRatio
        }
        val cx = target.centerX()
        val cy = target.centerY()
        canvas.drawBitmap(bitmap, null, RectF(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f), paint)
    }

    /**
     * The frame index is turned into a cell of a columns×rows sheet, read row by row. On the 3×2
     * crawler sheet, frame 4 is column 1, row 1, and frame 9 is clamped to 5.
     */
    private fun drawGridSpriteFrameFitCentered(
        canvas: Canvas,
        sheet: Bitmap,
        frameIndex: Int,
        columns: Int,
        rows: Int,
        cx: Float,
        cy: Float,
        maxW: Float,
        maxH: Float,
        angleDegrees: Float,
        alpha: Int,
        flipHorizontal: Boolean = false
    ) {
        val safeFrame = frameIndex.coerceIn(0, columns * rows - 1)
        val cellW = sheet.width / columns
        val cellH = sheet.height / rows
        val col = safeFrame % columns
        val row = safeFrame / columns

        // The last column and row extend to the sheet edge to absorb rounding.
        val left = col * cellW
        val top = row * cellH
        // For example, a 1000 px sheet with 3 columns has cells 333 px wide, and the last cell
        // spans 666..1000.
        val right = if (col == columns - 1) sheet.width else (col + 1) * cellW
        val bottom = if (row == rows - 1) sheet.height else (row + 1) * cellH
        val src = Rect(left, top, right, bottom)

        val srcW = (right - left).toFloat()
        val srcH = (bottom - top).toFloat()
        val sourceRatio = srcW / srcH
        val targetRatio = maxW / maxH
        val drawW: Float
        val drawH: Float
        // A cell wider than the box fills the box's width, and otherwise it fills the box's
        // height, so the sprite always fits without distortion.
        if (sourceRatio >= targetRatio) {
            drawW = maxW
            drawH = maxW / sourceRatio
        } else {
            drawH = maxH
            drawW = maxH * sourceRatio
        }
        paint.alpha = alpha
        val dst = RectF(-drawW / 2f, -drawH / 2f, drawW / 2f, drawH / 2f)
        // The canvas is moved to the sprite center before flipping and rotating, so both turn
        // about the center, and dst is laid out around the origin.
        canvas.save()
        canvas.translate(cx, cy)
        if (flipHorizontal) canvas.scale(-1f, 1f)
        if (angleDegrees != 0f) canvas.rotate(angleDegrees)
        canvas.drawBitmap(sheet, src, dst, paint)
        canvas.restore()
        paint.alpha = 255
    }

    /**
     * This uses the same aspect-preserving fit as the grid helper, but for a whole bitmap rotated
     * about (cx, cy). restoreToCount in finally undoes the rotation even if drawing throws.
     */
    private fun drawFitCentered(
        canvas: Canvas,
        bitmap: Bitmap,
        cx: Float,
        cy: Float,
        maxW: Float,
        maxH: Float,
        angle: Float,
        alpha: Int
    ) {
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val targetRatio = maxW / maxH
        val drawW: Float
        val drawH: Float
        if (bitmapRatio >= targetRatio) {
            drawW = maxW
            drawH = maxW / bitmapRatio
        } else {
            drawH = maxH
            drawW = maxH * bitmapRatio
        }
        paint.alpha = alpha
        val saved = canvas.save()
        canvas.rotate(angle, cx, cy)
        val left = cx - drawW / 2f
        val top = cy - drawH / 2f
        try {
            canvas.drawBitmap(bitmap, null, RectF(left, top, cx + drawW / 2f, cy + drawH / 2f), paint)
        } finally {
            canvas.restoreToCount(saved)
        }
        paint.alpha = 255
    }

    /**
     * The bitmap is stretched to a size×size square regardless of its own aspect ratio. Every call
     * in onDraw passes an angle of 0.
     */
    private fun drawCentered(
        canvas: Canvas,
        bitmap: Bitmap,
        cx: Float,
        cy: Float,
        size: Float,
        angle: Float,
        alpha: Int
    ) {
        paint.alpha = alpha
        val saved = canvas.save()
        canvas.rotate(angle, cx, cy)
        try {
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f),
                paint
            )
        } finally {
            canvas.restoreToCount(saved)
        }
        paint.alpha = 255
    }

}
