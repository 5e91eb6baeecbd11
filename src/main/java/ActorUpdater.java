/**
 * Runs a unit's timed actions, each an integer action code driven by the sprite model's animation
 * phase. setAction picks the animation sequence and timing for a new action and rejects some
 * actions when setSequence fails. It then calls stopAction to wind down the outgoing action if the
 * unit is already in state 38, records nextState 38, the action and queuedState, and runs
 * updateActor once straight away. updateActor switches on the action: it moves the unit, takes or
 * kicks the shared Focus at set phases, and stamps UnitSprite.lastKickFrame. At the end of the
 * animation it hands the unit to queuedState through requestAction. Focus, GameEngine and
 * UnitSprite statics are shared by all three methods.
 */
public final class ActorUpdater {

    /**
     * Reads animComplete and phase once at entry, then works only from them. When a case calls
     * setAction and returns, the trailing steps are skipped because setAction has already set up
     * the new action and stepped it through a nested updateActor call.
     */
    public static final void updateActor(UnitSprite unit) {
        // For actions 0..13 this value is replaced after the switch by a check against the
        // actionSteps row length, so isFinished only decides completion for higher actions.
        boolean animComplete = unit.spriteModel.isFinished();
        int phase = unit.spriteModel.phase;
        // Set to 1 at an action's release phase. The tail then calls resetActionState, but only
        // for the controlled unit.
        int resetAction = 0;
        switch (unit.action) {
            case 1:
                // At the end of the animation a focus holder passes the focus on with half its
                // velocity. The arithmetic shift rounds down, so velX 40 gives kickX 20 and velX
                // -5 gives -3.
                if (animComplete && Focus.focusUnit == unit) {
                    unit.kickX = unit.velX >> 1;
                    unit.kickY = unit.velY >> 1;
                    unit.kickZ = 0;
                    Focus.kick(unit, false);
                }
                // Runs on every update of action 1, whatever the phase.
                unit.handleInput(-1);
                break;
            case 4:
            case 5:
                // Actions 4 and 5 release at phase 3. Actions 6 and 7 release at 4, action 8 at 5,
                // and 9 and 15 at 1. A kick happens only when flagsMask bit 4 is set, and
                // lastKickFrame is stamped only together with that kick.
                if (phase == 3) {
                    if ((unit.flagsMask & 4) != 0) {
                        Focus.kick(unit, true);
                        UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    }
                    resetAction = 1;
                } else if (phase == 12) {
                    // At phase 12 the animation timing switches to mode 2 for the rest of the
                    // move.
                    unit.spriteModel.setTiming(2, true);
                }
                break;
            case 6:
                if (phase == 4) {
                    if ((unit.flagsMask & 4) != 0) {
                        Focus.kick(unit, true);
                        UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    }
                    resetAction = 1;
                }
                break;
            case 7:
                if (phase == 4) {
                    if ((unit.flagsMask & 4) != 0) {
                        Focus.kick(unit, true);
                        UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    }
                    resetAction = 1;
                }
                break;
            case 8:
                if (phase == 5) {
                    if ((unit.flagsMask & 4) != 0) {
                        Focus.kick(unit, true);
                        UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    }
                    resetAction = 1;
                }
                break;
            case 9:
                // Polls the target on phases 0 and 1. Release comes at phase 1, so phase 0 only
                // polls.
                if (phase <= 1) {
                    unit.pollTarget();
                    if (phase == 1) {
                        if ((unit.flagsMask & 4) != 0) {
                            Focus.kick(unit, true);
                            UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                        }
                        resetAction = 1;
                    }
                }
                break;
            case 10:
                if (phase == 12) {
                    unit.spriteModel.setTiming(1, true);
                }
                break;
            case 11:
                // Actions 11 and 12 kick only at their own phase (14 or 13) and only while this
                // unit holds focus. They differ in the second kick argument.
                if (phase == 14 && Focus.focusUnit == unit) {
                    Focus.kick(unit, true);
                }
                break;
            case 12:
                if (phase == 13 && Focus.focusUnit == unit) {
                    Focus.kick(unit, false);
                }
                break;
            case 13: {
                // push nearby units out of the way
                int n = GameEngine.unitSlots.length;
                while (n-- > 0) {
                    UnitSprite other = GameEngine.unitSlots[n];
                    // Skips this unit itself, units with status bit 1 set, and units already in
                    // state 38 doing action 14 or 10. Because && binds tighter than ||, the state
                    // test covers both action checks together. Units within 480 pass.
                    if (other != unit && (other.status & 1) == 0
                            && (other.state != 38 || other.action != 14 && other.action != 10)
                            && MathUtil.distance(unit.posX - other.posX, unit.posY - other.posY) < 480) {
                        // An opponent caught in action 20 while this unit lacks focus costs a foul
                        // and is sent into action 14. Any other unit is sent into action 10. Both
                        // queue state 18.
                        if (other.side != unit.side && Focus.focusUnit != unit && other.state == 38 && other.action == 20) {
                            GameLogic.recordFoul(unit, unit.posX, unit.posY, 1);
                            setAction(38, 14, 18, other);
                        } else {
                            setAction(38, 10, 18, other);
                        }
                    }
                }
                // Bit 8 is set on each update of this action. Actions 16 to 19, 26 and 32 to 35
                // set it too.
                unit.flagsMask |= 8;
                // Takes focus only when the unit is close (dist under 480) and focusZ is still
                // under 142. It also zeroes the focus direction and offset so that no earlier
                // motion carries over.
                if (unit.dist < 480 && Focus.focusZ < 142) {
                    Focus.focusUnit = unit;
                    Focus.velocityX = 0;
                    Focus.velocityY = 0;
                    Focus.velocityZ = 0;
                }
                if (animComplete) {
                    // Ends through action 29, queueing state 35 if this unit now holds focus and
                    // 32 if not.
                    if (Focus.focusUnit != unit) setAction(38, 29, 32, unit);
                    else setAction(38, 29, 35, unit);
                    return;
                }
                break;
            }
            // Returns at the end of the animation before any movement, so the final phase does not
            // move the unit.
            case 14:
                if (animComplete) {
                    setAction(38, 29, unit.queuedState, unit);
                    return;
                }
                // The unit slides by its velocity only in phases 0..11. Phase 15 switches the
                // timing to mode 18.
                if (phase >= 12) {
                    if (phase == 15) unit.spriteModel.setTiming(18, true);
                } else {
                    unit.posX += unit.velX;
                    unit.posY += unit.velY;
                }
                break;
            case 15:
                if (phase <= 1) {
                    unit.pollTarget();
                    if (phase == 1) {
                        if ((unit.flagsMask & 4) != 0) {
                            Focus.kick(unit, true);
                            UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                        }
                        resetAction = 1;
                    }
                }
                break;
            case 16:
                if (phase <= 3) {
                    // Actions 16 and 17 poll the target, but action 18 does not. Action 16 accepts
                    // focusZ of exactly 428, while 17 needs more than 428.
                    unit.pollTarget();
                    unit.flagsMask |= 8;
                    if (phase == 3) {
                        // Each of actions 16, 17 and 18 accepts a different focusZ window
                        // (428..481, 428..552, 0..428), all within dist 240. Release still happens
                        // at phase 3 whether or not focus was taken.
                        if (Focus.focusZ >= 428 && Focus.focusZ <= 481 && unit.dist <= 240) {
                            Focus.kick(unit, true);
                            UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                        }
                        resetAction = 1;
                    }
                }
                break;
            case 17:
                if (phase <= 3) {
                    unit.pollTarget();
                    unit.flagsMask |= 8;
                    if (phase == 3) {
                        if (Focus.focusZ > 428 && Focus.focusZ <= 552 && unit.dist <= 240) {
                            Focus.kick(unit, true);
                            UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                        }
                        resetAction = 1;
                    }
                }
                break;
            case 18:
                if (phase <= 3) {
                    unit.flagsMask |= 8;
                    if (phase == 3) {
                        if (Focus.focusZ > 0 && Focus.focusZ <= 428 && unit.dist <= 240) {
                            Focus.kick(unit, true);
                            UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                        }
                        resetAction = 1;
                    }
                }
                break;
            case 19:
                unit.flagsMask |= 8;
                // The completion check comes first, so a finished animation ends the action even
                // at phase 6.
                if (animComplete) {
                    setAction(38, 29, unit.queuedState, unit);
                    return;
                }
                if (phase == 6) {
                    // One chance in four fails the focus take (randomBelow(4) == 0), but the action
                    // is still released.
                    if (Focus.focusZ > 428 && Focus.focusZ < 481 && unit.dist <= 240 && MathUtil.randomBelow(4) != 0) {
                        Focus.kick(unit, true);
                        UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    }
                    resetAction = 1;
                }
                break;
            case 20:
                // At phase 4 the velocity is set along the heading turned by an eighth turn, at
                // about 0.7 of 111/256. With cos 256 and sin 0 the positive turn gives ux 128 and
                // uy 128, so vel is (55, 55). The other turn gives uy -128, so vel is (55, -56),
                // because -14208 >> 8 rounds down.
                if (phase == 4) {
                    int ux = MathUtil.cosine(unit.heading);
                    int uy = MathUtil.sine(unit.heading);
                    // XORs the sequence check with the unit facing negative x, so mirrored
                    // sequences and facings pick the same turn side.
                    int turnPositive = (unit.spriteModel.sequence >> 1 == 36 ? 1 : 0) ^ (MathUtil.cosine(unit.heading) < 0 ? 1 : 0);
                    if (turnPositive != 0) {
                        ux -= uy;
                        ux = ux >> 1;
                        uy += MathUtil.cosine(unit.heading);
                        uy = uy >> 1;
                    } else {
                        ux += uy;
                        ux = ux >> 1;
                        uy -= MathUtil.cosine(unit.heading);
                        uy = uy >> 1;
                    }
                    unit.velX = (ux * 111) >> 8;
                    unit.velY = (uy * 111) >> 8;
                    // Stamped at phase 4 even when flagsMask bit 4 is clear and no focus is taken.
                    UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    if ((unit.flagsMask & 4) != 0) {
                        // With bit 4 set, the unit beats opponents within reach (argument 17),
                        // takes focus and sets focusZ to 36.
                        unit.autopilot.beatNearbyOpponents(17);
                        Focus.focusUnit = unit;
                        Focus.focusZ = 36;
                    }
                    resetAction = 1;
                }
                // The unit stands still in phases 2..5, including phase 4 where its new velocity
                // is set. It moves again from phase 6.
                if (phase < 2 || phase >= 6) {
                    unit.posX += unit.velX;
                    unit.posY += unit.velY;
                }
                if (phase > 4) {
                    unit.handleInput(-1);
                }
                // The final kick scales velocity by stats[1]. j = (stats[1] >> 2) - 1 is clamped
                // to 0. stats[1] 12 gives j 2, so kickX = velX + velX/4. Any stats[1] below 8
                // gives j 0, which doubles the velocity.
                if (animComplete && Focus.focusUnit == unit) {
                    int j = (unit.stats[1] >> 2) - 1;
                    if (j < 0) j = 0;
                    unit.kickX = unit.velX + (unit.velX >> j);
                    unit.kickY = unit.velY + (unit.velY >> j);
                    unit.kickZ = 0;
                    Focus.kick(unit, true);
                }
                break;
            case 22:
                // Requires phase 1 or later, dist within 276, focusZ at most 72, and a passed
                // roll on stats[2].
                if (phase >= 1 && unit.dist <= 276 && Focus.focusZ <= 72 && unit.autopilot.rollChance(2)) {
                    // A possessor other than this unit within 640 is put into action 10 (queued
                    // state 18) whether or not the foul roll passes.
                    if (GameEngine.possessor != null && GameEngine.possessor != unit) {
                        int dist = MathUtil.distance(unit.posX - GameEngine.possessor.posX, unit.posY - GameEngine.possessor.posY);
                        if (dist <= 640) {
                            int headingDot = MathUtil.cosine(unit.heading) * MathUtil.cosine(GameEngine.possessor.heading) +
                                MathUtil.sine(unit.heading) * MathUtil.sine(GameEngine.possessor.heading);
                            // The move is started only when the lead unit faces roughly the same
                            // way (positive dot product of headings) and a random roll of 1 in
                            // difficultyTables[..][12] succeeds. A table value of 0 or less
                            // disables the roll.
                            if (headingDot > 0 && GameEngine.difficultyTables[GameEngine.difficultyLevel][12] > 0 && MathUtil.randomBelow(GameEngine.difficultyTables[GameEngine.difficultyLevel][12]) == 0) {
                                GameLogic.recordFoul(unit, unit.posX, unit.posY, 0);
                            }
                            setAction(38, 10, 18, GameEngine.possessor);
                        }
                    }
                    // A kick of 113/256 along the heading, flipped so that it always points toward
                    // the side's attacking direction: positive x for side 0 and negative x for
                    // side 1.
                    unit.kickX = (MathUtil.cosine(unit.heading) * 113) >> 8;
                    // With cos 256 and sin 0 the kick is (113, 0). For side 1 this faces positive
                    // x and is flipped to (-113, 0). The kick fires whether or not a possessor was
                    // found.
                    unit.kickY = (MathUtil.sine(unit.heading) * 113) >> 8;
                    if (unit.side == 0 && MathUtil.cosine(unit.heading) < 0 || unit.side == 1 && MathUtil.cosine(unit.heading) > 0) {
                        unit.kickX = -unit.kickX;
                        unit.kickY = -unit.kickY;
                    }
                    unit.kickZ = 0;
                    Focus.kick(unit, true);
                    UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                }
                break;
            case 23:
                // Moves first, then places a probe point 160 units ahead along the heading. With
                // cos 256 that is posX + 160.
                unit.posX += unit.velX;
                unit.posY += unit.velY;
                int ax = unit.posX + ((MathUtil.cosine(unit.heading) * 160) >> 8);
                int ay = unit.posY + ((MathUtil.sine(unit.heading) * 160) >> 8);
                if (phase >= 1 && phase <= 6) {
                    int dist = MathUtil.distance(ax - Focus.focusX, ay - Focus.focusY);
                    // Takes a loose focus only from phase 1 to 6 when the probe is within 196 and
                    // focusZ is at most 72. The kick runs along velocity with magnitude cx. With
                    // speed 235 and velX 235, cx = 28 + 197 = 225, so kickX = 225. A speed of 0
                    // leaves the kick at zero and skips the division.
                    if (Focus.focusUnit == null && dist <= 196 && Focus.focusZ <= 72) {
                        unit.kickX = 0;
                        unit.kickY = 0;
                        if (unit.speed > 0) {
                            int cx = 28 + ((unit.speed * 215) >> 8);
                            unit.kickX = unit.velX * cx / unit.speed;
                            unit.kickY = unit.velY * cx / unit.speed;
                        }
                        unit.kickZ = 0;
                        Focus.kick(unit, true);
                    }
                }
                if (phase <= 6) {
                    // Contact is resolved on phases 0..6 whether or not the focus was taken.
                    unit.autopilot.resolveTackleContact(ax, ay);
                }
                if (unit.speed > 0) {
                    // Rescales velocity by new/old speed in 8.8 so the direction is kept. With
                    // launchSpeed 235 the step is 39, so speed goes 235, 196, 157, 118, 79, 40, 1
                    // and then clamps to 0. The first step gives scale 213, so velX 235 becomes
                    // 195.
                    int previousSpeed = unit.speed;
                    // Loses a sixth of launchSpeed each frame, so speed reaches zero after about six
                    // frames.
                    unit.speed -= unit.launchSpeed / 6;
                    if (unit.speed < 0) {
                        unit.speed = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                    } else {
                        int scale = (unit.speed << 8) / previousSpeed;
                        unit.velX = (unit.velX * scale) >> 8;
                        unit.velY = (unit.velY * scale) >> 8;
                    }
                }
                break;
            case 24:
            case 25:
                unit.posX += unit.velX;
                unit.posY += unit.velY;
                int angleOffset;
                // The probe swings away from the heading by 12 per phase, capped at 60 from phase
                // 5 on. Phase 3 gives 36. Action 24 adds the offset and action 25 subtracts it.
                if (phase < 5) angleOffset = phase * 12;
                else angleOffset = 60;
                int shiftedAngle;
                if (unit.action == 24) shiftedAngle = unit.heading + angleOffset;
                else shiftedAngle = unit.heading - angleOffset;
                ax = unit.posX + ((MathUtil.cosine(shiftedAngle) * 160) >> 8);
                ay = unit.posY + ((MathUtil.sine(shiftedAngle) * 160) >> 8);
                // Computed on every update but used only in phases 2..5.
                int dist = MathUtil.distance(ax - Focus.focusX, ay - Focus.focusY);
                if (phase >= 2 && phase <= 5) {
                    if (Focus.focusUnit == null && dist <= 196 && Focus.focusZ <= 72) {
                        // Moves the focus onto the probe point at height 36, then kicks with a
                        // zero vector.
                        Focus.setFocus(ax, ay, 36, false);
                        unit.kickX = 0;
                        unit.kickY = 0;
                        unit.kickZ = 0;
                        Focus.kick(unit, true);
                    }
                    // Unlike action 23, contact is resolved only in phases 2..5.
                    unit.autopilot.resolveTackleContact(ax, ay);
                }
                if (phase <= 5) {
                    int previousSpeed = unit.speed;
                    // Decays by a fifth of launchSpeed per phase while phase is at most 5. Unlike case
                    // 23, speed reaching exactly zero also clears velocity.
                    unit.speed -= unit.launchSpeed / 5;
                    if (unit.speed <= 0) {
                        unit.speed = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                    } else {
                        int scale = (unit.speed << 8) / previousSpeed;
                        unit.velX = (unit.velX * scale) >> 8;
                        unit.velY = (unit.velY * scale) >> 8;
                    }
                }
                break;
            case 26:
                if (phase == 3) {
                    unit.flagsMask |= 8;
                    Focus.kick(unit, false);
                }
                break;
            case 27:
                // Action 27 grabs focus at any phase. Action 28 also needs phase 2 or later,
                // focusZ strictly between 14 and 556, and focus not already held. Both only set
                // queuedState at the end, and the tail's requestAction uses it.
                if (Focus.focusZ < 270 && unit.dist < 240) {
                    Focus.focusUnit = unit;
                    Focus.velocityX = 0;
                    Focus.velocityY = 0;
                    Focus.velocityZ = 0;
                }
                if (animComplete) {
                    if (Focus.focusUnit != unit) unit.queuedState = 32;
                    else unit.queuedState = 35;
                }
                break;
            case 28:
                if (Focus.focusUnit != unit && phase >= 2 && Focus.focusZ > 14 && Focus.focusZ < 556 && unit.dist < 240) {
                    Focus.focusUnit = unit;
                    Focus.velocityX = 0;
                    Focus.velocityY = 0;
                    Focus.velocityZ = 0;
                }
                if (animComplete) {
                    if (Focus.focusUnit != unit) unit.queuedState = 32;
                    else unit.queuedState = 35;
                }
                break;
            case 30:
                // The else-if means queuedState is not updated on the grab phase (2 here, 6 for
                // action 31), even when the animation completes on that phase.
                if (phase == 2) {
                    if (Focus.focusZ > 300 && Focus.focusZ < 699 && unit.dist < 240) {
                        Focus.focusOn(unit);
                    }
                } else if (animComplete) {
                    if (Focus.focusUnit != unit) unit.queuedState = 32;
                    else unit.queuedState = 35;
                }
                break;
            case 31:
                if (phase == 6) {
                    if (Focus.focusZ > 443 && Focus.focusZ < 713 && unit.dist < 240) {
                        Focus.focusOn(unit);
                    }
                } else if (animComplete) {
                    if (Focus.focusUnit != unit) unit.queuedState = 32;
                    else unit.queuedState = 35;
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                unit.flagsMask |= 8;
                int dx = MathUtil.cosine(unit.headingTarget);
                int dy = MathUtil.sine(unit.headingTarget);
                // aimBand ends up 0, 1 or 2: the aim points down, roughly level, or up. Level means
                // |dy| is under half of |dx|.
                int adx = dx >= 0 ? dx : -dx;
                int aimBand;
                if (dy >= 0) {
                    if (dy < adx >> 1) aimBand = 2;
                    else aimBand = 3;
                } else {
                    if (dy > -(adx >> 1)) aimBand = 2;
                    else aimBand = 1;
                }
                // Maps the branch results 1, 2 and 3 to aimBand 0, 1 and 2.
                aimBand--;
                int si;
                // Actions 32 and 33 use 20 table entries per aimBand starting at 0. Actions 34 and
                // 35 use 16 per aimBand starting at 60. The phase must stay below that width, or it
                // reads into the next aimBand's entries.
                if (unit.action == 33 || unit.action == 32) {
                    si = 0 + aimBand * 20 + phase;
                } else {
                    si = 60 + (aimBand << 4) + phase;
                }
                // The table step is scaled by headingStep and then by the side's factor, both in
                // 8.8. For example, step 40 with headingStep 128 gives 20, a factor of 256 keeps
                // it at 20, and a cosine of 256 moves posX by 20.
                int step = GameEngine.mapData[si];
                step = (step * unit.headingStep) >> 8;
                step = (step * GameEngine.sideTables[unit.side][17]) >> 8;
                dx = (step * dx) >> 8;
                dy = (step * dy) >> 8;
                unit.posX += dx;
                unit.posY += dy;
                // The catch check runs only when the heading opposes the focus direction
                // (negative dot product) and this unit did not just deflect the ball (lastToucher).
                if (MathUtil.cosine(unit.heading) * Focus.velocityX + MathUtil.sine(unit.heading) * Focus.velocityY < 0 && GameEngine.lastToucher != unit) {
                    unit.autopilot.checkDiveSave(phase);
                }
                if (animComplete) {
                    // Returns to state 35 through action 29 only if the unit holds focus and
                    // lockFlag is 0. Otherwise it queues 33.
                    if (Focus.focusUnit == unit && GameEngine.lockFlag == 0) setAction(38, 29, 35, unit);
                    else setAction(38, 29, 33, unit);
                    return;
                }
                break;
        }
        // Applies only to actions 0..13, which are the rows of actionSteps. The offset is rotated by
        // heading: x' = cos*dx - sin*dy and y' = sin*dx + cos*dy, both in 8.8.
        if (unit.action <= 13) {
            // per-frame step offset, rotated into the unit's heading (8.8 fixed point)
            int dx = UnitSprite.actionSteps[unit.action][phase][0];
            int dy = UnitSprite.actionSteps[unit.action][phase][1];
            int ux = MathUtil.cosine(unit.heading);
            int uy = MathUtil.sine(unit.heading);
            unit.posX += ((ux * dx) - (uy * dy)) >> 8;
            unit.posY += ((uy * dx) + (ux * dy)) >> 8;
            // Completion here means the phase has reached the last row of the actionSteps entry,
            // so a row of 8 completes at phase 7. The phase must stay inside the row, because it
            // is used as an index.
            animComplete = phase == UnitSprite.actionSteps[unit.action].length - 1;
        }
        if (resetAction != 0 && GameEngine.controlledUnit == unit) UnitSprite.resetActionState();
        // Hands the unit to queuedState. For actions 27 to 31 this is the value those cases just
        // chose.
        if (animComplete) unit.requestAction(unit.queuedState, true);
    }

    /**
     * Winds down the outgoing action. Depending on the action, it takes the heading from the
     * velocity or kick vector, or zeroes velX, velY and speed. It always ends by setting action to
     * -1, which is all that happens for actions with no case here.
     */
    public static final void stopAction(UnitSprite unit) {
        switch (unit.action) {
            case 1:
                unit.heading = MathUtil.angleOf(unit.velX, unit.velY);
                break;
            case 6:
                unit.heading = MathUtil.angleOf(unit.kickX, unit.kickY);
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 8:
                unit.heading = MathUtil.angleOf(unit.kickX, unit.kickY);
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 10:
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 14:
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 19:
                // Snaps the heading to one of two values: 128 when the cosine is zero or positive,
                // 0 otherwise.
                if (MathUtil.cosine(unit.heading) >= 0) unit.heading = 128;
                else unit.heading = 0;
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 20:
                unit.heading = MathUtil.angleOf(unit.velX, unit.velY);
                // A possessor leaving action 20 moves straight on: the controlled unit to action
                // 2, any other unit to 15. This happens before action is cleared to -1.
                if (GameEngine.possessor == unit) {
                    if (GameEngine.controlledUnit == unit) unit.requestAction(2, true);
                    else unit.requestAction(15, true);
                }
                break;
            case 22:
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 24:
                // (-sin, cos) is the heading vector turned a quarter turn in the positive
                // direction. Action 25 uses (sin, -cos), the opposite quarter turn.
                unit.heading = MathUtil.angleOf(-MathUtil.sine(unit.heading), MathUtil.cosine(unit.heading));
                break;
            case 25:
                unit.heading = MathUtil.angleOf(MathUtil.sine(unit.heading), -MathUtil.cosine(unit.heading));
                break;
            case 27:
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 28:
                unit.velX = unit.velY = unit.speed = 0;
                break;
            case 29:
                unit.velX = unit.velY = unit.speed = 0;
                break;
        }
        unit.action = -1;
    }

    /**
     * Does nothing when the unit is already in state 38 with the same action, or when the action
     * has no case. Actions 1, 10, 14 and 21 also back out if setSequence fails. Only after a case
     * succeeds is the old action stopped and the new one recorded.
     */
    public static final void setAction(int state, int action, int queuedState, UnitSprite unit) {
        if (unit.state == 38 && action == unit.action) return;
        switch (action) {
            case 1:
                // If the sequence cannot be set, only the heading is aligned with the velocity,
                // and the action and state stay as they were.
                if (unit.spriteModel.setSequence(8, 0)) {
                    unit.spriteModel.setTiming(1, true);
                    if ((unit.flagsMask & 4) != 0) {
                        Focus.focusUnit = unit;
                        Focus.focusZ = 36;
                        UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                    }
                } else {
                    unit.heading = MathUtil.angleOf(unit.velX, unit.velY);
                    return;
                }
                break;
            case 4:
            case 5:
                unit.spriteModel.setSequence(11, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 6:
                int facingFlag = 0;
                // Compares the heading's cosine and sine weighted by the two UnitSprite constants.
                // The result is XORed with facing negative x to choose between the mirrored
                // sequences 17 and 18.
                if (MathUtil.cosine(unit.heading) * UnitSprite.ROLL_RATE > MathUtil.sine(unit.heading) * UnitSprite.tiltLimit) facingFlag = 1;
                if ((facingFlag ^ (MathUtil.cosine(unit.heading) < 0 ? 1 : 0)) != 0)
                    unit.spriteModel.setSequence(17, 0);
                else unit.spriteModel.setSequence(18, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 7:
                unit.spriteModel.setSequence(19, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 8:
                facingFlag = 0;
                if (MathUtil.cosine(unit.heading) * UnitSprite.ROLL_RATE > MathUtil.sine(unit.heading) * UnitSprite.tiltLimit)
                    facingFlag = 1;
                if ((facingFlag ^ (MathUtil.cosine(unit.heading) < 0 ? 1 : 0)) != 0)
                    unit.spriteModel.setSequence(20, 0);
                else unit.spriteModel.setSequence(21, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 9:
                unit.spriteModel.setSequence(10, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 10:
                if (!unit.spriteModel.setSequence(13, 0)) return;
                unit.spriteModel.setTiming(2, true);
                break;
            case 11:
                unit.spriteModel.setSequence(49, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 12:
                unit.spriteModel.setSequence(50, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 13:
                unit.spriteModel.setSequence(60, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 14:
                if (!unit.spriteModel.setSequence(14, 0)) return;
                unit.spriteModel.setTiming(2, true);
                // Clamps speed to 33..83 before turning it into a velocity along the heading.
                if (unit.speed < 33) unit.speed = 33;
                else if (unit.speed > 83) unit.speed = 83;
                unit.speed = unit.speed * 18 / 18;
                unit.velX = (MathUtil.cosine(unit.heading) * unit.speed) >> 8;
                unit.velY = (MathUtil.sine(unit.heading) * unit.speed) >> 8;
                break;
            case 15:
                unit.spriteModel.setSequence(9, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 16:
                facingFlag = 0;
                if (MathUtil.cosine(unit.heading) >= 0) facingFlag = 1;
                int kickNeg = 0;
                if (unit.kickX < 0) kickNeg = 1;
                // Actions 16 and 17 choose a mirrored sequence from facing non-negative x XOR a
                // negative kickX.
                if ((facingFlag ^ kickNeg) != 0) unit.spriteModel.setSequence(25, 0);
                else unit.spriteModel.setSequence(26, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 17:
                facingFlag = 0;
                if (MathUtil.cosine(unit.heading) >= 0) facingFlag = 1;
                kickNeg = 0;
                if (unit.kickX < 0) kickNeg = 1;
                if ((facingFlag ^ kickNeg) != 0) unit.spriteModel.setSequence(24, 0);
                else unit.spriteModel.setSequence(27, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 18:
                unit.spriteModel.setSequence(34, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 19:
                unit.spriteModel.setSequence(35, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 20:
                unit.spriteModel.setSequence(36, 0);
                UnitSprite nearest = null;
                int c = MathUtil.cosine(unit.heading);
                int s = MathUtil.sine(unit.heading);
                // The first forward candidate is taken through the nearest == null test, and later
                // ones replace it only when closer.
                int bestDist = 8388607;
                int i;
                // nearest unit of the other side that lies ahead of this unit
                int next = (i = 11 - unit.slotOffset) + 11;
                while (i != next) {
                    UnitSprite u;
                    int dx = (u = GameEngine.unitSlots[i]).posX - unit.posX;
                    int dy = u.posY - unit.posY;
                    int dot = c * dx + s * dy;
                    if (dot > 0) {
                        int dist = MathUtil.distance(dx, dy);
                        if (nearest == null || dist < bestDist) {
                            nearest = u;
                            bestDist = dist;
                        }
                    }
                    i++;
                }
                boolean crossNegative = false;
                if (nearest == null) {
                    if (unit.posY < 0) crossNegative = true;
                } else {
                    int dx = nearest.posX - unit.posX;
                    int dy = nearest.posY - unit.posY;
                    // The sign of the cross product tells which side of the heading line the
                    // nearest unit lies on. With no unit ahead, posY < 0 decides instead. XORing
                    // with facing negative x then picks sequence 36 or 37.
                    int cross = dx * -s + dy * c;
                    if (cross < 0) crossNegative = true;
                }
                facingFlag = 0;
                if (MathUtil.cosine(unit.heading) < 0) facingFlag = 1;
                int crossFlag = 0;
                if (crossNegative) crossFlag = 1;
                if ((facingFlag ^ crossFlag) != 0) unit.spriteModel.setSequence(36, 0);
                else unit.spriteModel.setSequence(37, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 21:
                if (!unit.spriteModel.setSequence(33, 0)) return;
                unit.spriteModel.setTiming(0, true);
                break;
            case 22:
                unit.spriteModel.setSequence(32, 0);
                unit.spriteModel.setTiming(1, true);
                // A moving unit at dist 240 or more jumps 180 units along its velocity. With speed
                // 90 and velX 90, cx = 512 and posX grows by 180. dist is then recomputed.
                if (unit.speed != 0 && unit.dist >= 240) {
                    int cx = (180 << 8) / unit.speed;
                    unit.posX += (cx * unit.velX) >> 8;
                    unit.posY += (cx * unit.velY) >> 8;
                    unit.updateDistance();
                }
                break;
            case 23:
                unit.spriteModel.setSequence(12, 0);
                unit.spriteModel.setTiming(1, true);
                if (unit.speed > 83) unit.speed = 83;
                // Launch speed grows with the clamped entry speed. Speed 83 gives a launchSpeed of 111 +
                // 124 = 235. Cases 23..25 later subtract fractions of this value each frame.
                unit.launchSpeed = 111 + ((unit.speed * 385) >> 8);
                unit.speed = unit.launchSpeed;
                unit.velX = (MathUtil.cosine(unit.heading) * unit.speed) >> 8;
                unit.velY = (MathUtil.sine(unit.heading) * unit.speed) >> 8;
                UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                break;
            case 24:
            case 25:
                // Uses the same clamp and launchSpeed formula as action 23. Then facing negative x
                // XOR action 24 picks sequence 15 or 16.
                if (unit.speed > 83) unit.speed = 83;
                unit.launchSpeed = 111 + ((unit.speed * 385) >> 8);
                unit.speed = unit.launchSpeed;
                unit.velX = (MathUtil.cosine(unit.heading) * unit.speed) >> 8;
                unit.velY = (MathUtil.sine(unit.heading) * unit.speed) >> 8;
                facingFlag = 0;
                if (MathUtil.cosine(unit.heading) < 0) facingFlag = 1;
                boolean bankLeft = false;
                if (action == 24) bankLeft = true;
                if ((facingFlag ^ (bankLeft ? 1 : 0)) != 0) unit.spriteModel.setSequence(15, 0);
                else unit.spriteModel.setSequence(16, 0);
                unit.spriteModel.setTiming(1, true);
                UnitSprite.lastKickFrame = GameCanvas.frameCounter;
                break;
            case 26:
                unit.spriteModel.setSequence(23, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 27:
                unit.spriteModel.setSequence(47, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 28:
                unit.spriteModel.setSequence(48, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 29:
                // With status bit 1 clear the unit gets sequence 31 in timing mode 2, otherwise
                // sequence 55 in timing mode 1.
                if ((unit.status & 1) == 0) {
                    unit.spriteModel.setSequence(31, 0);
                    unit.spriteModel.setTiming(2, true);
                } else {
                    unit.spriteModel.setSequence(55, 0);
                    unit.spriteModel.setTiming(1, true);
                    // A unit whose status bit 1 is set and that holds focus moves focusZ to 249.
                    if (Focus.focusUnit == unit) Focus.focusZ = 249;
                }
                break;
            case 30:
                unit.spriteModel.setSequence(53, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 31:
                unit.spriteModel.setSequence(54, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 32:
                unit.spriteModel.setSequence(57, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 33:
                unit.spriteModel.setSequence(58, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 34:
                unit.spriteModel.setSequence(59, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            case 35:
                unit.spriteModel.setSequence(56, 0);
                unit.spriteModel.setTiming(1, true);
                break;
            default:
                return;
        }
        // Only a unit already in state 38 has an action to wind down, so stopAction runs before
        // the new action is stored.
        if (unit.state == 38) stopAction(unit);
        unit.nextState = 38;
        unit.action = action;
        // Passing 38 keeps the existing queuedState when the unit is already in state 38.
        // Otherwise the current state is queued so the unit can return to it.
        if (queuedState != 38) unit.queuedState = queuedState;
        else if (unit.state != 38) unit.queuedState = unit.state;
        // Steps the new action once at once, so its phase-0 effects apply in the same call.
        updateActor(unit);
    }
}
