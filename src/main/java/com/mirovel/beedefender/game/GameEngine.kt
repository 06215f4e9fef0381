/*
 * Runs the tower-defence simulation. Enemies walk two fixed polylines in normalized board
 * coordinates, towers on fixed build spots pick targets and fire homing projectiles, and the hive
 * loses health when an enemy reaches the end of its lane. The host drives it with update for frame
 * time, handleWorldTap and the upgrade and sell calls for input, snapshot for HUD values and the
 * internal getters for drawing, while sounds leave through onSoundEvent. Enemies, projectiles and
 * hit effects are pooled and refer to each other by integer id through enemyById, so a shooter
 * whose target was removed just finds null. During a wave, each update runs spawning, movement,
 * firing, projectile flight, effects and the end-of-wave check in that order.
 */
package com.mirovel.beedefender.game

import java.util.ArrayDeque
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * This is the board's width over its height. A normalized x span is multiplied by it to be
 * measured in the same units as y; for example, 0.1 in x becomes about 0.222.
 */
const val GAME_WORLD_ASPECT = 20f / 9f

/**
 * The hive points and diamonds passed in are running totals that the engine only adds to. The
 * three mastery levels stay fixed for the engine's lifetime and feed the effective* stat
 * functions.
 */
class GameEngine(
    initialHivePoints: Int,
    initialDiamonds: Int,
    private val damageMastery: Int,
    private val rangeMastery: Int,
    private val fireMastery: Int
) {
    /**
     * These are the live objects the drawing code reads. Towers are keyed by build-spot id, so
     * each spot holds at most one tower, and iteration follows insertion order.
     */
    internal val enemies = ArrayList<GameEnemy>(64)
    internal val towers = LinkedHashMap<Int, GameTower>()
    internal val projectiles = ArrayList<GameProjectile>(64)
    internal val hitEffects = ArrayList<GameHitEffect>(24)
    /**
     * Retired objects are kept here and reused by the spawn code. The recycle functions cap each
     * pool's size.
     */
    private val enemyPool = ArrayDeque<GameEnemy>()
    private val projectilePool = ArrayDeque<GameProjectile>()
    private val hitEffectPool = ArrayDeque<GameHitEffect>()
    /**
     * This must list exactly the enemies in the enemies list. removeEnemyAt and resetGame keep the
     * two in step.
     */
    private val enemyById = HashMap<Int, GameEnemy>(96)

    /**
     * Honey starts at 300 and also resets to 300. Building a tower costs 100, and upgrades cost
     * 150 and 250.
     */
    var honey = 300
        private set
    var honeyEarned = 0
        private set
    var hiveHealth = 20
        private set
    var hivePointsTotal = initialHivePoints
        private set
    var diamondsTotal = initialDiamonds
        private set
    var waveNumber = 1
        private set
    var waveInProgress = false
        private set
    var gameOver = false
        private set
    var levelComplete = false
        private set
    /**
     * Paused is public and writable. It blocks update and handleWorldTap, but not upgrades or
     * sales.
     */
    var paused = false

    /**
     * After any handleWorldTap call, at most one of these two is non-null: an empty spot chosen
     * for building, or a tower chosen for upgrade, sale or moving.
     */
    var selectedSpotId: Int? = null
        private set
    var selectedTowerId: Int? = null
        private set

    private var countdownSeconds = 0f
    private var bossWarningSeconds = 0f
    /**
     * pendingSpawns counts the enemies still to appear in this wave. spawnIndex is the next one's
     * position in the wave, with regular enemies first and bosses after them.
     */
    private var pendingSpawns = 0
    private var spawnTimer = 0f
    private var spawnIndex = 0
    /**
     * Ids start at 1 after a reset, so the -1 that towers use for no target never matches an
     * enemy.
     */
    private var enemySequence = 0
    private var projectileSequence = 0
    private var elapsedSeconds = 0f
    private var bossEntranceAnnounced = false

    /**
     * Path lengths are computed once, in aspect-scaled units. An enemy whose distance reaches its
     * lane's length has arrived at the hive.
     */
    private val topLength = pathLength(TOP_PATH)
    private val bottomLength = pathLength(BOTTOM_PATH)

    /**
     * The listener is called synchronously inside update and the input methods. When it is null,
     * sounds are dropped.
     */
    var onSoundEvent: ((GameSoundEvent) -> Unit)? = null

    private fun emitSound(event: GameSoundEvent) {
        onSoundEvent?.invoke(event)
    }


    /**
     * Live objects go back to their pools before the lists are cleared, so the next game reuses
     * them. Hive points, diamonds and the masteries carry over.
     */
    fun resetGame() {
        enemies.forEach { recycleEnemy(it) }
        enemies.clear()
        enemyById.clear()
        projectiles.forEach { recycleProjectile(it) }
        projectiles.clear()
        hitEffects.forEach { recycleHitEffect(it) }
        hitEffects.clear()
        towers.clear()
        honey = 300
        honeyEarned = 0
        hiveHealth = 20
        waveNumber = 1
        waveInProgress = false
        gameOver = false
        levelComplete = false
        paused = false
        selectedSpotId = null
        selectedTowerId = null
        countdownSeconds = 0f
        bossWarningSeconds = 0f
        pendingSpawns = 0
        spawnTimer = 0f
        spawnIndex = 0
        enemySequence = 0
        projectileSequence = 0
        elapsedSeconds = 0f
        bossEntranceAnnounced = false
    }

    /**
     * The call is ignored mid-wave, after the game ends, or outside waves 1 to 20. A zero
     * spawnTimer lets the first enemy appear on the next update.
     */
    fun startWave() {
        if (waveInProgress || gameOver || levelComplete || waveNumber !in 1..20) return
        waveInProgress = true
        countdownSeconds = 0f
        // For example, wave 10 queues 28 regular enemies plus 2 bosses, for a total of 30.
        pendingSpawns = WAVE_ENEMY_COUNTS[waveNumber - 1] + bossCountForWave(waveNumber)
        spawnIndex = 0
        spawnTimer = 0f
        selectedSpotId = null
        selectedTowerId = null
        bossWarningSeconds = 0f
        bossEntranceAnnounced = false
        emitSound(GameSoundEvent.START_WAVE)
    }

    /**
     * The frame time is clamped to the range 0 to 0.05 s, so a stalled 0.3 s frame advances only
     * 50 ms, and a negative value counts as 0. The wave end is checked last, after this frame's
     * removals.
     */
    fun update(dt: Float) {
        if (paused || gameOver || levelComplete) return
        val safeDt = dt.coerceIn(0f, 0.05f)
        elapsedSeconds += safeDt
        if (bossWarningSeconds > 0f) {
            bossWarningSeconds = (bossWarningSeconds - safeDt).coerceAtLeast(0f)
        }

        if (waveInProgress) {
            updateSpawning(safeDt)
            updateEnemies(safeDt)
            updateTowers(safeDt)
            updateProjectiles(safeDt)
            updateHitEffects(safeDt)
            finishWaveIfNeeded()
        } else {
            updateHitEffects(safeDt)
        }
    }

    /**
     * In wave 5, four ants spawn 1.05 s apart. When spawnIndex reaches 4, this call sets the 2 s
     * boss warning and returns without spawning. The warning blocks the timer, so the boss appears
     * about 2.25 s later. Later bosses in the same wave arrive 0.95 s apart.
     */
    private fun updateSpawning(dt: Float) {
        if (pendingSpawns <= 0 || bossWarningSeconds > 0f) return
        spawnTimer -= dt
        if (spawnTimer > 0f) return

        val regularCount = WAVE_ENEMY_COUNTS[waveNumber - 1]
        val bossesThisWave = bossCountForWave(waveNumber)
        // Pause once before the first boss so the warning can play.
        if (bossesThisWave > 0 && spawnIndex == regularCount && !bossEntranceAnnounced) {
            bossEntranceAnnounced = true
            bossWarningSeconds = 2.0f
            emitSound(GameSoundEvent.BOSS_WARNING)
            spawnTimer = 0.25f
            return
        }

        spawnEnemy(spawnIndex)
        spawnIndex += 1
        pendingSpawns -= 1
        // After the last regular enemy, spawnIndex equals regularCount, so the normal interval
        // applies before the warning. Only gaps after a boss use 0.95 s.
        spawnTimer = if (spawnIndex > regularCount && bossesThisWave > 0) 0.95f else spawnIntervalForWave(waveNumber)
    }

    /**
     * Enemy stats come from five-wave brackets. For example, wave 12 is bracket 2: 80+1*7 = 87 hp,
     * speed 0.088, reward 10+6 = 16 and 2 hive points. Regular enemies alternate lanes by index,
     * and bosses alternate by their boss ordinal, so the first boss always takes the top lane.
     */
    private fun spawnEnemy(index: Int) {
        val bracket = when (waveNumber) {
            in 1..5 -> 0
            in 6..10 -> 1
            in 11..15 -> 2
            else -> 3
        }
        val regularCount = WAVE_ENEMY_COUNTS[waveNumber - 1]
        // Indexes below regularCount are regular enemies, and those at or above it are bosses in
        // spawn order. For example, in wave 10 indexes 28 and 29 are boss ordinals 0 and 1.
        val isBoss = index >= regularCount
        val bossOrdinal = (index - regularCount).coerceAtLeast(0)
        val regularHp = when (bracket) {
            0 -> 34 + (waveNumber - 1) * 3
            1 -> 50 + (waveNumber - 6) * 5
            2 -> 80 + (waveNumber - 11) * 7
            else -> 120 + (waveNumber - 16) * 10
        }
        val regularSpeed = when (bracket) {
            0 -> 0.082f
            1 -> 0.085f
            2 -> 0.088f
            else -> 0.091f
        }
        val lane = if (isBoss) {
            if (bossOrdinal % 2 == 0) GameLane.TOP else GameLane.BOTTOM
        } else {
            if (index % 2 == 0) GameLane.TOP else GameLane.BOTTOM
        }
        val enemy = if (enemyPool.isEmpty()) GameEnemy() else enemyPool.removeFirst()
        enemySequence += 1
        // redHpMax is non-zero only for regular enemies in waves 11 to 15, where it equals their
        // hp, and for wave-20 bosses, where it equals the boss hp.
        val redHpMax = when {
            isBoss && waveNumber == 20 -> bossHpForWave(waveNumber)
            !isBoss && waveNumber in 11..15 -> regularHp
            else -> 0
        }
        enemy.reset(
            id = enemySequence,
            lane = lane,
            maxHp = if (isBoss) bossHpForWave(waveNumber) else regularHp,
            redHpMax = redHpMax,
            speed = if (isBoss) bossSpeedForWave(waveNumber) else regularSpeed,
            reward = if (isBoss) bossHoneyRewardForWave(waveNumber) else 10 + bracket * 3,
            hivePoints = if (isBoss) bossHivePointsForWave(waveNumber) else 1 + if (bracket >= 2) 1 else 0,
            hiveDamage = if (isBoss) bossHiveDamageForWave(waveNumber) else 1,
            isBoss = isBoss
        )
        enemies.add(enemy)
        enemyById[enemy.id] = enemy
        if (isBoss) {
            emitSound(GameSoundEvent.BOSS_SPAWN)
            if (bossOrdinal == 0) emitSound(GameSoundEvent.BOSS_ROAR)
        }
    }

    /**
     * The list is walked backwards so that removeAt does not skip the next entry. A game over ends
     * the walk at once.
     */
    private fun updateEnemies(dt: Float) {
        for (i in enemies.lastIndex downTo 0) {
            val enemy = enemies[i]
            // A killed enemy stays in the list until deathTimer runs out, so its death frames can
            // play. Its honey and hive points are credited only when it is removed here, not on
            // the killing hit.
            if (enemy.isDead) {
                enemy.deathTimer -= dt
                if (enemy.deathTimer <= 0f) {
                    honey += enemy.reward
                    honeyEarned += enemy.reward
                    hivePointsTotal += enemy.hivePoints
                    removeEnemyAt(i)
                }
                continue
            }
            enemy.flashTimer = (enemy.flashTimer - dt).coerceAtLeast(0f)
            // Distance grows by speed times dt. For example, speed 0.082 over a 0.05 s frame adds
            // 0.0041 units.
            enemy.distance += enemy.speed * dt
            val limit = if (enemy.lane == GameLane.TOP) topLength else bottomLength
            // An enemy that reaches the hive pays no reward. Hive health is floored at 0.
            if (enemy.distance >= limit) {
                hiveHealth = (hiveHealth - enemy.hiveDamage).coerceAtLeast(0)
                emitSound(GameSoundEvent.ENEMY_REACH_HIVE)
                emitSound(GameSoundEvent.HIVE_DAMAGE)
                removeEnemyAt(i)
                if (hiveHealth <= 0) {
                    gameOver = true
                    emitSound(GameSoundEvent.GAME_OVER)
                    waveInProgress = false
                    pendingSpawns = 0
                    selectedSpotId = null
                    selectedTowerId = null
                    clearProjectiles()
                    return
                }
            }
        }
    }

    /**
     * A tower rescans every 0.1 s, or sooner when its target dies or leaves range. It charges only
     * when idle, off cooldown and holding a live target, and cooldown starts only when a shot
     * leaves. For example, a level 1 tower with no mastery fires about every 0.83 s: a 0.72 s
     * cooldown plus 0.11 s of charge stages, while the 0.14 s recoil stages overlap the cooldown.
     */
    private fun updateTowers(dt: Float) {
        towers.values.forEach { tower ->
            tower.cooldownTimer = (tower.cooldownTimer - dt).coerceAtLeast(0f)
            tower.targetScanTimer -= dt
            val currentTarget = enemyById[tower.targetEnemyId]
            val spot = BUILD_SPOTS_BY_ID[tower.spotId] ?: return@forEach
            val targetStillValid = currentTarget != null &&
                !currentTarget.isDead &&
                physicalDistance(enemyPosition(currentTarget), GamePoint(spot.x, spot.y)) <= effectiveRange(tower.level)
            // The 0.1 s scan timer also moves a tower to a further-along enemy that has entered
            // range, even while its current target stays valid.
            if (!targetStillValid || tower.targetScanTimer <= 0f) {
                tower.targetEnemyId = findTargetForTower(tower)?.id ?: -1
                tower.targetScanTimer = 0.1f
            }
            val target = enemyById[tower.targetEnemyId]
            // With no target, the tower faces 180 degrees, toward negative x.
            tower.aimAngle = if (target != null && !target.isDead) {
                angleTo(GamePoint(spot.x, spot.y), enemyPosition(target))
            } else {
                180f
            }

            if (tower.fireStage == 0) {
                if (tower.cooldownTimer <= 0f && target != null && !target.isDead) {
                    tower.pendingTargetId = target.id
                    tower.fireStage = 2
                    tower.stageTimer = 0.055f
                    emitSound(GameSoundEvent.CANNON_CHARGE)
                }
                return@forEach
            }

            tower.stageTimer -= dt
            if (tower.stageTimer <= 0f) {
                advanceFireAnimation(tower, spot)
            }
        }
    }

    // Fire stages 2..5 animate the shot; the projectile leaves when stage 3 ends.
    private fun advanceFireAnimation(tower: GameTower, spot: GameBuildSpot) {
        when (tower.fireStage) {
            2 -> {
                tower.fireStage = 3
                tower.stageTimer = 0.055f
            }
            3 -> {
                tower.fireStage = 4
                tower.stageTimer = 0.07f
                // The shot goes to the enemy chosen when charging began, even if the tower
                // retargeted since. If that enemy has died, no shot is fired and no cooldown is
                // set.
                val target = enemyById[tower.pendingTargetId]
                if (target != null && !target.isDead) {
                    spawnProjectile(tower, spot, target)
                    tower.cooldownTimer = effectiveCooldownSeconds(tower.level)
                }
            }
            4 -> {
                tower.fireStage = 5
                tower.stageTimer = 0.07f
            }
            else -> {
                tower.fireStage = 0
                tower.stageTimer = 0f
                tower.pendingTargetId = -1
            }
        }
    }

    /**
     * Picks the live enemy in range that is furthest along its own lane, measured as distance
     * walked. Ties keep the earlier list entry.
     */
    private fun findTargetForTower(tower: GameTower): GameEnemy? {
        val spot = BUILD_SPOTS_BY_ID[tower.spotId] ?: return null
        val range = effectiveRange(tower.level)
        var best: GameEnemy? = null
        var bestProgress = -1f
        enemies.forEach { enemy ->
            if (!enemy.isDead && physicalDistance(enemyPosition(enemy), GamePoint(spot.x, spot.y)) <= range && enemy.distance > bestProgress) {
                best = enemy
                bestProgress = enemy.distance
            }
        }
        return best
    }

    /**
     * The projectile starts at the spot's center. Its damage is fixed now, so upgrading the tower
     * does not change shots already in flight.
     */
    private fun spawnProjectile(tower: GameTower, spot: GameBuildSpot, target: GameEnemy) {
        val projectile = if (projectilePool.isEmpty()) GameProjectile() else projectilePool.removeFirst()
        projectileSequence += 1
        projectile.reset(
            id = projectileSequence,
            targetId = target.id,
            x = spot.x,
            y = spot.y,
            damage = effectiveDamage(tower.level),
            level = tower.level
        )
        projectiles.add(projectile)
        emitSound(when (tower.level) {
            1 -> GameSoundEvent.CANNON_FIRE_LV1
            2 -> GameSoundEvent.CANNON_FIRE_LV2
            else -> GameSoundEvent.CANNON_FIRE_LV3
        })
    }

    /**
     * Projectiles home on their target's current position at 1.35 aspect-scaled units per second,
     * or 0.0675 in a 0.05 s frame. A projectile whose target was removed or died disappears
     * without effect.
     */
    private fun updateProjectiles(dt: Float) {
        val speed = 1.35f
        for (i in projectiles.lastIndex downTo 0) {
            val projectile = projectiles[i]
            val target = enemyById[projectile.targetEnemyId]
            if (target == null || target.isDead) {
                removeProjectileAt(i)
                continue
            }
            val targetPos = enemyPosition(target)
            val dx = targetPos.x - projectile.x
            val dy = targetPos.y - projectile.y
            // Moving in aspect-scaled space keeps the speed the same in every direction. The x
            // step is then divided back into normalized coordinates.
            val dxPhysical = dx * BOARD_ASPECT
            val dist = hypot(dxPhysical, dy)
            projectile.angle = Math.toDegrees(atan2(dy.toDouble(), dxPhysical.toDouble())).toFloat()
            val step = speed * dt
            // A hit lands once the remaining distance is within one step, so a projectile never
            // overshoots or circles its target.
            if (dist <= step || dist <= 0.01f) {
                applyProjectileHit(target, projectile.damage, targetPos)
                removeProjectileAt(i)
            } else if (dist > 0f) {
                projectile.x += dxPhysical / dist * step / BOARD_ASPECT
                projectile.y += dy / dist * step
            }
        }
    }

    /**
     * Damage is applied with no armour or floor. Two hit sounds are raised for every impact, and a
     * hit effect is left at the target's position.
     */
    private fun applyProjectileHit(enemy: GameEnemy, damage: Int, position: GamePoint) {
        val hpBefore = enemy.hp
        enemy.hp -= damage
        enemy.flashTimer = 0.1f
        emitSound(GameSoundEvent.PROJECTILE_HIT)
        emitSound(if (enemy.isBoss) GameSoundEvent.BOSS_HIT else GameSoundEvent.ENEMY_HIT)
        // The phase-break cue needs the hit to cross redHpMax downward and leave the enemy alive.
        // For example, with a threshold of 50, hp going from 60 to 48 sounds it, but a later hit
        // from 48 to 36 does not.
        if (enemy.redHpMax > 0 && hpBefore > enemy.redHpMax && enemy.hp <= enemy.redHpMax && enemy.hp > 0) {
            emitSound(GameSoundEvent.BOSS_PHASE_BREAK)
        }
        if (enemy.hp <= 0) {
            enemy.hp = 0
            enemy.isDead = true
            // Bosses linger 0.7 s before removal and other enemies 0.38 s. enemyVisualFrame
            // switches frames at 0.18 s left.
            enemy.deathTimer = if (enemy.isBoss) 0.7f else 0.38f
            emitSound(if (enemy.isBoss) GameSoundEvent.BOSS_DEATH else GameSoundEvent.ANT_DEATH)
        }
        val effect = if (hitEffectPool.isEmpty()) GameHitEffect() else hitEffectPool.removeFirst()
        effect.reset(position.x, position.y)
        hitEffects.add(effect)
    }

    /**
     * Effects are walked backwards so removal does not skip any. Effects still age between waves.
     */
    private fun updateHitEffects(dt: Float) {
        for (i in hitEffects.lastIndex downTo 0) {
            val effect = hitEffects[i]
            effect.life -= dt
            if (effect.life <= 0f) {
                hitEffects.removeAt(i)
                recycleHitEffect(effect)
            }
        }
    }

    /**
     * Dying enemies are still in the list, so a wave ends only after the last death timer runs out
     * and its reward is paid. Finishing wave 20 completes the level; any earlier wave advances
     * waveNumber.
     */
    private fun finishWaveIfNeeded() {
        if (waveInProgress && pendingSpawns <= 0 && enemies.isEmpty()) {
            waveInProgress = false
            if (waveNumber >= 20) {
                levelComplete = true
                emitSound(GameSoundEvent.LEVEL_COMPLETE)
            } else {
                emitSound(GameSoundEvent.WAVE_COMPLETE)
                waveNumber += 1
                countdownSeconds = 0f
            }
        }
    }

    /**
     * Taps arrive in normalized board coordinates. The build button of a selected empty spot is
     * checked first, then a tower move, then plain selection, and a tap near no spot clears the
     * selection.
     */
    fun handleWorldTap(nx: Float, ny: Float) {
        if (gameOver || levelComplete || paused) return

        val activeSpotId = selectedSpotId
        // The build button is tested only while the selected spot is still empty. A successful
        // build or a failed payment both clear the selection.
        if (activeSpotId != null && activeSpotId !in towers) {
            val buildSpot = BUILD_SPOTS_BY_ID[activeSpotId]
            if (buildSpot != null && isInsideBuildButton(nx, ny, buildSpot)) {
                if (honey >= 100) {
                    honey -= 100
                    towers[activeSpotId] = GameTower(activeSpotId)
                    emitSound(GameSoundEvent.BUILD_CANNON)
                } else {
                    emitSound(GameSoundEvent.NOT_ENOUGH_HONEY)
                }
                selectedSpotId = null
                selectedTowerId = null
                return
            }
        }

        val tappedSpot = nearestBuildSpot(nx, ny)
        // Between waves a selected tower can be moved to a free spot.
        if (!waveInProgress && tappedSpot != null && selectedTowerId != null && tappedSpot.id !in towers) {
            val tower = towers.remove(selectedTowerId!!)
            if (tower != null) {
                tower.spotId = tappedSpot.id
                // Targeting and firing state are cleared so no shot charged at the old spot
                // carries over, but the cooldown is kept. Moving costs nothing, and the selection
                // follows the tower to its new spot id.
                tower.targetEnemyId = -1
                tower.pendingTargetId = -1
                tower.targetScanTimer = 0f
                tower.fireStage = 0
                tower.stageTimer = 0f
                towers[tappedSpot.id] = tower
                selectedTowerId = tappedSpot.id
                selectedSpotId = null
                return
            }
        }

        // Selecting a tower raises no sound. Selecting an empty spot raises BUILD_SELECT and shows
        // its build button.
        if (tappedSpot != null) {
            if (tappedSpot.id in towers) {
                selectedTowerId = tappedSpot.id
                selectedSpotId = null
            } else {
                selectedSpotId = tappedSpot.id
                selectedTowerId = null
                emitSound(GameSoundEvent.BUILD_SELECT)
            }
        } else {
            selectedSpotId = null
            selectedTowerId = null
        }
    }

    /**
     * Upgrading from level 1 costs 150 and from level 2 costs 250. A level 3 tower has no cost, so
     * the call does nothing.
     */
    fun upgradeSelectedTower() {
        if (waveInProgress || gameOver || levelComplete) return
        val towerId = selectedTowerId ?: return
        val tower = towers[towerId] ?: return
        val cost = towerUpgradeCost(tower.level) ?: return
        if (honey < cost) {
            emitSound(GameSoundEvent.NOT_ENOUGH_HONEY)
            return
        }
        honey -= cost
        tower.level += 1
        // Clearing the scan timer makes the next update retarget with the upgraded range.
        tower.targetScanTimer = 0f
        emitSound(GameSoundEvent.UPGRADE)
    }

    /**
     * Selling refunds 70% of what was spent: 70 of 100 at level 1, 175 of 250 at level 2, and 350
     * of 500 at level 3.
     */
    fun sellSelectedTower() {
        if (waveInProgress || gameOver || levelComplete) return
        val towerId = selectedTowerId ?: return
        val tower = towers.remove(towerId) ?: return
        honey += towerSellValue(tower.level)
        selectedTowerId = null
        emitSound(GameSoundEvent.SELL)
    }

    /**
     * Zero or negative amounts are ignored.
     */
    fun grantDiamonds(amount: Int) {
        if (amount > 0) diamondsTotal += amount
    }

    /**
     * Each call builds a fresh snapshot. enemyCount leaves out dying enemies, and upgradeCost is
     * null when no tower is selected or it is at level 3.
     */
    fun snapshot(): GameUiSnapshot {
        val tower = selectedTowerId?.let { towers[it] }
        return GameUiSnapshot(
            hiveHealth = hiveHealth,
            honey = honey,
            hivePoints = hivePointsTotal,
            diamonds = diamondsTotal,
            waveNumber = waveNumber,
            waveInProgress = waveInProgress,
            nextWaveCountdown = ceil(countdownSeconds.coerceAtLeast(0f).toDouble()).toInt(),
            gameOver = gameOver,
            levelComplete = levelComplete,
            bossWarningActive = bossWarningSeconds > 0f,
            selectedTowerId = selectedTowerId,
            selectedTowerLevel = tower?.level ?: 0,
            upgradeCost = tower?.let { towerUpgradeCost(it.level) },
            sellValue = tower?.let { towerSellValue(it.level) } ?: 0,
            honeyEarned = honeyEarned,
            enemyCount = enemies.count { !it.isDead },
            projectileCount = projectiles.size
        )
    }

    /**
     * These count elapsed game time, which stops while paused. The first toggles between 0 and 1
     * every 0.32 s, and the second cycles through 0, 1 and 2 every 0.26 s.
     */
    internal fun idleFrame(): Int = ((elapsedSeconds / 0.32f).toInt() and 1)
    internal fun idlePhase3(): Int = ((elapsedSeconds / 0.26f).toInt()) % 3

    /**
     * Walking enemies cycle frames 0 to 2 at 7 per second, offset by id so neighbours are out of
     * step. For example, at 1.0 s, id 5 gives (7+5)%3 = 0. Frame 3 shows a hit flash, and frames 4
     * then 5 show death, switching at 0.18 s left.
     */
    internal fun enemyVisualFrame(enemy: GameEnemy): Int {
        return when {
            enemy.isDead -> if (enemy.deathTimer > 0.18f) 4 else 5
            enemy.flashTimer > 0f -> 3
            else -> (((elapsedSeconds * 7f).toInt() + enemy.id) % 3).coerceIn(0, 2)
        }
    }

    /**
     * Bosses walk through frames 0, 1, 2 and 4 at 4.6 per second. Frame 3 shows a hit flash and
     * frame 5 shows death.
     */
    internal fun bossVisualFrame(enemy: GameEnemy): Int {
        return when {
            enemy.isDead -> 5
            enemy.flashTimer > 0f -> 3
            else -> {
                val walkFrames = intArrayOf(0, 1, 2, 4)
                walkFrames[(((elapsedSeconds * 4.6f).toInt() + enemy.id) % walkFrames.size)]
            }
        }
    }

    /**
     * A distance past the end of the lane returns the path's last point.
     */
    internal fun enemyPosition(enemy: GameEnemy): GamePoint {
        return pointAlongPath(if (enemy.lane == GameLane.TOP) TOP_PATH else BOTTOM_PATH, enemy.distance)
    }

    /**
     * Gives the heading of the segment the enemy is on, and 0 past the end of the lane.
     */
    internal fun enemyAngle(enemy: GameEnemy): Float {
        return angleAlongPath(if (enemy.lane == GameLane.TOP) TOP_PATH else BOTTOM_PATH, enemy.distance)
    }

    internal fun enemyById(id: Int): GameEnemy? = enemyById[id]
    internal fun buildSpots(): List<GameBuildSpot> = BUILD_SPOTS
    /**
     * Returns null when the selected spot has since received a tower.
     */
    internal fun selectedEmptySpot(): GameBuildSpot? = selectedSpotId?.takeIf { it !in towers }?.let { BUILD_SPOTS_BY_ID[it] }

    /**
     * isInsideBuildButton uses the same center, so the drawn button and its tap area line up.
     */
    internal fun buildButtonCenter(spot: GameBuildSpot): GamePoint {
        return GamePoint(spot.x, spot.y - 0.105f)
    }

    /**
     * For spot 1 at (0.216, 0.458), taps hit when x is 0.141 to 0.291 and y is 0.308 to 0.398.
     */
    private fun isInsideBuildButton(nx: Float, ny: Float, spot: GameBuildSpot): Boolean {
        val center = buildButtonCenter(spot)
        val w = 0.075f
        val h = 0.045f
        return nx >= center.x - w && nx <= center.x + w && ny >= center.y - h && ny <= center.y + h
    }

    /**
     * The 0.085 radius is in aspect-scaled units, so it reaches only about 0.038 sideways in
     * normalized x. The closest spot inside it wins.
     */
    private fun nearestBuildSpot(nx: Float, ny: Float): GameBuildSpot? {
        var best: GameBuildSpot? = null
        var bestDistance = Float.MAX_VALUE
        BUILD_SPOTS.forEach { spot ->
            val dx = (nx - spot.x) * BOARD_ASPECT
            val dy = ny - spot.y
            val dist = hypot(dx, dy)
            if (dist < 0.085f && dist < bestDistance) {
                best = spot
                bestDistance = dist
            }
        }
        return best
    }

    /**
     * For example, damage mastery 3 at level 2 gives 20+6 = 26. Range mastery 5 at level 1 gives
     * 0.6+0.06 = 0.66. Fire mastery 4 at level 3 gives 390-140 = 250 ms, which is raised to the
     * 260 ms floor, or 0.26 s.
     */
    private fun effectiveDamage(level: Int): Int = towerDamage(level) + damageMastery * 2
    private fun effectiveRange(level: Int): Float = towerRange(level) + rangeMastery * 0.012f
    private fun effectiveCooldownSeconds(level: Int): Float {
        val ms = (towerCooldownMs(level) - fireMastery * 35L).coerceAtLeast(260L)
        return ms / 1000f
    }

    /**
     * Measured in the same aspect-scaled units as tower ranges and path lengths.
     */
    private fun physicalDistance(a: GamePoint, b: GamePoint): Float {
        val dx = (a.x - b.x) * BOARD_ASPECT
        val dy = a.y - b.y
        return hypot(dx, dy)
    }

    /**
     * The id is removed along with the list entry, so towers and projectiles still holding it find
     * null.
     */
    private fun removeEnemyAt(index: Int) {
        val enemy = enemies.removeAt(index)
        enemyById.remove(enemy.id)
        recycleEnemy(enemy)
    }

    /**
     * Objects beyond the pool caps (96 enemies, 128 projectiles, 48 effects) are not kept.
     */
    private fun recycleEnemy(enemy: GameEnemy) {
        if (enemyPool.size < 96) enemyPool.addLast(enemy)
    }

    private fun removeProjectileAt(index: Int) {
        val projectile = projectiles.removeAt(index)
        recycleProjectile(projectile)
    }

    private fun recycleProjectile(projectile: GameProjectile) {
        if (projectilePool.size < 128) projectilePool.addLast(projectile)
    }

    private fun recycleHitEffect(effect: GameHitEffect) {
        if (hitEffectPool.size < 48) hitEffectPool.addLast(effect)
    }

    /**
     * Called on game over so no shot keeps flying afterwards.
     */
    private fun clearProjectiles() {
        projectiles.forEach { recycleProjectile(it) }
        projectiles.clear()
    }

    companion object {
        // Scales normalized x offsets so distances match the board's width-to-height ratio.
        private const val BOARD_ASPECT = GAME_WORLD_ASPECT

        /**
         * Waypoints are in normalized coordinates. Both lanes start at x 0.105 and end at the same
         * two points, where enemies reach the hive.
         */
        private val TOP_PATH = listOf(
            GamePoint(0.105f, 0.273f), GamePoint(0.334f, 0.273f), GamePoint(0.366f, 0.281f),
            GamePoint(0.387f, 0.309f), GamePoint(0.400f, 0.378f), GamePoint(0.410f, 0.405f),
            GamePoint(0.434f, 0.423f), GamePoint(0.570f, 0.422f), GamePoint(0.586f, 0.409f),
            GamePoint(0.610f, 0.356f), GamePoint(0.626f, 0.339f), GamePoint(0.737f, 0.337f),
            GamePoint(0.751f, 0.348f), GamePoint(0.762f, 0.372f), GamePoint(0.773f, 0.479f),
            GamePoint(0.853f, 0.485f), GamePoint(0.873f, 0.505f)
        )

        private val BOTTOM_PATH = listOf(
            GamePoint(0.105f, 0.706f), GamePoint(0.224f, 0.706f), GamePoint(0.250f, 0.672f),
            GamePoint(0.268f, 0.581f), GamePoint(0.291f, 0.546f), GamePoint(0.452f, 0.541f),
            GamePoint(0.482f, 0.561f), GamePoint(0.495f, 0.596f), GamePoint(0.506f, 0.648f),
            GamePoint(0.527f, 0.677f), GamePoint(0.641f, 0.683f), GamePoint(0.658f, 0.671f),
            GamePoint(0.691f, 0.603f), GamePoint(0.734f, 0.591f), GamePoint(0.752f, 0.573f),
            GamePoint(0.763f, 0.542f), GamePoint(0.772f, 0.478f), GamePoint(0.853f, 0.485f),
            GamePoint(0.873f, 0.505f)
        )

        /**
         * Eleven spots with ids 1 to 11. These ids are also the keys of the towers map.
         */
        private val BUILD_SPOTS = listOf(
            GameBuildSpot(1, 0.216f, 0.458f), GameBuildSpot(2, 0.343f, 0.383f), GameBuildSpot(3, 0.499f, 0.266f),
            GameBuildSpot(4, 0.599f, 0.206f), GameBuildSpot(5, 0.680f, 0.434f), GameBuildSpot(6, 0.807f, 0.358f),
            GameBuildSpot(7, 0.342f, 0.652f), GameBuildSpot(8, 0.578f, 0.542f), GameBuildSpot(9, 0.807f, 0.602f),
            GameBuildSpot(10, 0.596f, 0.799f), GameBuildSpot(11, 0.734f, 0.699f)
        )

        private val BUILD_SPOTS_BY_ID = BUILD_SPOTS.associateBy { it.id }

        /**
         * Holds the regular enemies per wave, indexed by waveNumber minus 1. Bosses are added on
         * top by bossCountForWave.
         */
        private val WAVE_ENEMY_COUNTS = intArrayOf(
            4, 5, 6, 7, 8,
            18, 20, 22, 24, 28,
            32, 36, 40, 44, 48,
            52, 56, 60, 64, 68
        )

        /**
         * Level 3, or any level other than 1 or 2, takes the else value in each table.
         */
        private fun towerDamage(level: Int): Int = when (level) { 1 -> 12; 2 -> 20; else -> 32 }
        private fun towerRange(level: Int): Float = when (level) { 1 -> 0.600f; 2 -> 0.680f; else -> 0.760f }
        private fun towerCooldownMs(level: Int): Long = when (level) { 1 -> 720L; 2 -> 540L; else -> 390L }
        private fun towerUpgradeCost(level: Int): Int? = when (level) { 1 -> 150; 2 -> 250; else -> null }
        private fun towerSellValue(level: Int): Int = when (level) { 1 -> 70; 2 -> 175; else -> 350 }

        /**
         * Bosses come only on every fifth wave, and one more on each of those waves: 1, 2, 3, then
         * 4.
         */
        private fun bossCountForWave(wave: Int): Int = when (wave) {
            5 -> 1
            10 -> 2
            15 -> 3
            20 -> 4
            else -> 0
        }

        /**
         * The 700 default applies to wave 5, the only other boss wave.
         */
        private fun bossHpForWave(wave: Int): Int = when (wave) {
            10 -> 1400
            15 -> 2300
            20 -> 3400
            else -> 700
        }

        private fun bossSpeedForWave(wave: Int): Float = when (wave) {
            10 -> 0.048f
            15 -> 0.046f
            20 -> 0.044f
            else -> 0.050f
        }

        private fun bossHoneyRewardForWave(wave: Int): Int = when (wave) {
            10 -> 160
            15 -> 220
            20 -> 300
            else -> 120
        }

        private fun bossHivePointsForWave(wave: Int): Int = when (wave) {
            10 -> 28
            15 -> 40
            20 -> 60
            else -> 18
        }

        private fun bossHiveDamageForWave(wave: Int): Int = when (wave) {
            5 -> 3
            10 -> 4
            15, 20 -> 5
            else -> 3
        }

        /**
         * Spawn gaps shrink by five-wave band, from 1.05 s down to 0.56 s.
         */
        private fun spawnIntervalForWave(wave: Int): Float = when {
            wave <= 5 -> 1.05f
            wave <= 10 -> 0.90f
            wave <= 15 -> 0.72f
            else -> 0.56f
        }

        /**
         * This sums aspect-scaled segment lengths, the same measure pointAlongPath walks, so an
         * enemy whose distance equals this length stands on the last point.
         */
        private fun pathLength(points: List<GamePoint>): Float {
            var total = 0f
            for (index in 0 until points.lastIndex) {
                val dx = (points[index + 1].x - points[index].x) * BOARD_ASPECT
                val dy = points[index + 1].y - points[index].y
                total += hypot(dx, dy)
            }
            return total
        }

        /**
         * Subtracts whole segment lengths until the remaining distance fits in one segment, then
         * interpolates within it.
         */
        private fun pointAlongPath(points: List<GamePoint>, distanceAlong: Float): GamePoint {
            var remaining = distanceAlong
            for (index in 0 until points.lastIndex) {
                val a = points[index]
                val b = points[index + 1]
                val seg = hypot((b.x - a.x) * BOARD_ASPECT, b.y - a.y)
                if (remaining <= seg) {
                    // A zero-length segment would divide by zero, so the start point is used
                    // instead.
                    val t = if (seg == 0f) 0f else remaining / seg
                    return GamePoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
                }
                remaining -= seg
            }
            return points.last()
        }

        /**
         * Walks the segments the same way as pointAlongPath, but returns the heading of the
         * segment reached instead of a point.
         */
        private fun angleAlongPath(points: List<GamePoint>, distanceAlong: Float): Float {
            var remaining = distanceAlong
            for (index in 0 until points.lastIndex) {
                val a = points[index]
                val b = points[index + 1]
                val seg = hypot((b.x - a.x) * BOARD_ASPECT, b.y - a.y)
                if (remaining <= seg) {
                    return angleTo(a, b)
                }
                remaining -= seg
            }
            return 0f
        }

        /**
         * The result is in degrees from atan2, with 0 pointing toward positive x and 180 toward
         * negative x. The x difference is aspect-scaled so the angle matches what is drawn.
         */
        private fun angleTo(from: GamePoint, to: GamePoint): Float {
            return Math.toDegrees(atan2((to.y - from.y).toDouble(), ((to.x - from.x) * BOARD_ASPECT).toDouble())).toFloat()
        }
    }
}
