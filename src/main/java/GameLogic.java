/**
 * 回合流程与状态机逻辑
 *
 * <p>负责状态机步进（updateStateMachine）、犯规登记（recordFoul）、各类定位球与开球的布置等逻辑。
 */
public final class GameLogic {

    /**
     * Sets the ownSide/otherSide pair that the set-piece setups below read to decide which team
     * restarts. The two fields always end up as 0 and 1 in some order, never equal. Restart code
     * passes the offender's side with invert true, so the restart goes to the other team:
     * incidentUnit.side 1 gives ownSide 0.
     */
    public static final void setSides(final int side, final boolean invert) {
        // XOR with invert hands the ownSide role to the opposite team: side 0 with invert true
        // gives ownSide 1.
        if ((side == 0) ^ invert) {
            GameEngine.ownSide = 0;
            GameEngine.otherSide = 1;
            return;
        }
        GameEngine.ownSide = 1;
        GameEngine.otherSide = 0;
    }

    /**
     * Negates the formation data only when the requested orientation differs from mirrored, so a
     * second call with the same value leaves that data alone. The mask assignment at the end runs
     * on every call. Each negation undoes itself, so flipping twice restores the original data.
     */
    public static final void flipLayout(final boolean flipped) {
        if (GameEngine.mirrored != flipped) {
            GameEngine.mirrored = flipped;

            // formationOffsets is walked at odd indices 1, 3, 5, and so on, one per unit, so it must
            // hold at least 2 × unitSlots.length entries.
            int byteIndex = 1;
            // Offsets are walked upward while units are walked downward. Each step negates one
            // offset entry and at most one homeY, and neither depends on the other, so the
            // opposite walk orders do not change the result.
            int index = GameEngine.unitSlots.length;

            while (index-- > 0) {
                UnitSprite.formationOffsets[byteIndex] = (byte) (-UnitSprite.formationOffsets[byteIndex]);
                UnitSprite unit;
                // 只有门将需要翻转纵向偏移
                if (((unit = GameEngine.unitSlots[index]).status & 1) != 0) {
                    unit.homeY = -unit.homeY;
                }
                byteIndex += 2;
            }

            // The bound update maps b3 to -(b2 + b3), and a second flip undoes it. With b2 = 4 and
            // b3 = -10, the first flip gives 6 and the second gives -(4 + 6) = -10 again. The
            // kickoff and setupGoalKick shift this entry left by 8 to get a symmetric y span, so
            // the flip changes where those formations sit.
            UnitSprite.formationBounds[0][3] = -(UnitSprite.formationBounds[0][2] + UnitSprite.formationBounds[0][3]);
            UnitSprite.formationBounds[1][3] = -(UnitSprite.formationBounds[1][2] + UnitSprite.formationBounds[1][3]);
        }
        // The two mask constants only trade places, so leftMask and rightMask always hold one
        // value each and never the same one.
        if (GameEngine.mirrored) {
            UnitSprite.leftMask = 74760;
            UnitSprite.rightMask = 18692;
            return;
        }
        UnitSprite.leftMask = 18692;
        UnitSprite.rightMask = 74760;
    }

    /**
     * Flags the 11 units of side against offsideLines[side]: slots 0–10 for side 0 and 11–21 for
     * side 1. computeOffsideLine(side) derives that line from the other team, so it must run
     * first. Side 0 is flagged when posX is strictly above the line, and side 1 when posX is at or
     * below it. With a side 1 line of -5000, a unit at -5000 is flagged, while a side 0 unit
     * exactly on a line of 5000 is not.
     */
    private static void updateOffsideFlags(final int side) {
        int start;
        if (side == 0) {
            start = 0;
        } else {
            start = 11;
        }
        int index = start + 11;

        while (index-- > start) {
            final UnitSprite unit = GameEngine.unitSlots[index];
            // 越过本方界限的单位打上标记
            if ((side == 1) ^ (unit.posX > GameEngine.offsideLines[side])) {
                unit.offsideFlags |= 1;
                continue;
            }
            // Only bit 1 is cleared here. The bit 2 mark from markOffsideTeammates stays as it is.
            unit.offsideFlags &= ~1;
        }
    }

    /**
     * 重置双方越位线、越位标记与被判越位的单位
     */
    public static final void resetOffside() {
        // Default limits are the goal lines, ±13440, with level 32 for side 0 and 0 for side 1;
        // computeOffsideLine falls back to the same values.
        GameEngine.offsideLines[0] = 13440;
        GameEngine.offsideLines[1] = -13440;
        GameEngine.offsideColumns[0] = 32;
        GameEngine.offsideColumns[1] = 0;
        // Zeroing every unit's offsideFlags also drops the bit 2 marks that markOffsideTeammates
        // set.
        int index = GameEngine.unitSlots.length;
        while (index-- > 0) {
            GameEngine.unitSlots[index].offsideFlags = 0;
        }
        // With offsideUnit null, checkStoppage no longer raises an offside, and
        // markOffsideTeammates marks again on its next call.
        GameEngine.offsideUnit = null;
    }

    /**
     * 根据对方队伍中倒数第二个有效单位的位置计算本方界限
     */
    private static void computeOffsideLine(final int side) {
        // Side 0 reads the other team's slots 11–21 and looks for the most positive x; side 1
        // reads slots 0–10 and looks for the most negative. The first loop finds the leading
        // active unit and the second the one behind it. Inactive units are ignored in both loops.
        int start;
        if (side == 0) {
            start = 11;
        } else {
            start = 0;
        }
        UnitSprite front = null;
        int best = 0;
        int count = 0;
        int index = start + 11;
        while (index-- > start) {
            final UnitSprite unit = GameEngine.unitSlots[index];
            // Both running extremes start at 0, so side 0 only counts units above x 0 and side 1
            // only units at or below 0. count grows each time the extreme moves, scanning from
            // slot start+10 down to start. Side 0 opponents met in the order 12000, 8000, 3000
            // move it once, while the order 3000, 8000, 12000 moves it three times.
            if (((side == 1) ^ (best < unit.posX)) && !unit.inactive) {
                best = unit.posX;
                front = unit;
                count++;
            }
        }
        // When the extreme moved two times or fewer, the goal-line fallback that resetOffside also
        // uses is stored, and the second loop never runs.
        if (count <= 2) {
            if (side == 0) {
                GameEngine.offsideLines[0] = 13440;
                GameEngine.offsideColumns[0] = 32;
                return;
            }
            GameEngine.offsideLines[1] = -13440;
            GameEngine.offsideColumns[1] = 0;
            return;
        }

        // front is excluded, so limit ends as the most advanced of the remaining active units
        // beyond 0. On equal positions, side 0 moves only on a strictly larger x, while side 1
        // also moves on an equal one.
        int limit = 0;
        index = start + 11;
        while (index-- > start) {
            final UnitSprite unit;
            if ((unit = GameEngine.unitSlots[index]) != front && ((side == 1) ^ (limit < unit.posX)) && !unit.inactive) {
                limit = unit.posX;
            }
        }

        // 界限不能落后于球的位置
        if ((side == 1) ^ (limit < Focus.focusX)) {
            // For side 0 this makes the limit max(limit, focusX), and for side 1 min(limit,
            // focusX). A side 0 limit of 6000 with the ball at 7500 becomes 7500.
            limit = Focus.focusX;
        }
        // offsideColumns gets (limit + 14336) / 896 in integer division. A limit of 0 gives column
        // 16, and 7500 gives 21836 / 896 = 24.
        GameEngine.offsideLines[side] = limit;
        // 896 = 32 * 28
        GameEngine.offsideColumns[side] = (limit + 14336) / 896;
    }

    /**
     * 标记与给定单位同队且已越过界限的其他单位
     */
    public static final void markOffsideTeammates(final UnitSprite unitSprite) {
        // While an offside is already pending, both the bit 2 marks and the saved copy of the line
        // stay frozen. The line saved afterwards is offsideLines[unitSprite.side], the one
        // updateOffsideFlags checks that unit's own team against, so slot side + 2 keeps the line
        // that applied when the marks were made.
        if (GameEngine.offsideUnit != null) {
            return;
        }

        int index = GameEngine.unitSlots.length;

        // Visits both teams. The unitSprite passed in always has bit 2 cleared, as does any unit
        // of the other side.
        while (index-- > 0) {
            final UnitSprite other;
            // Bit 2 marks only same-side units that already carry the bit 1 flag from
            // updateOffsideFlags at this moment; all other units have bit 2 cleared.
            if ((other = GameEngine.unitSlots[index]) != unitSprite
                && other.side == unitSprite.side
                && (other.offsideFlags & 1) != 0) {
                other.offsideFlags |= 2;
                continue;
            }
            other.offsideFlags &= ~2;
        }

        // The current limit is saved into slots 2 and 3, so offsideLines must hold at least four
        // entries.
        GameEngine.offsideLines[unitSprite.side + 2] = GameEngine.offsideLines[unitSprite.side];
    }

    /**
     * 登记一次犯规及其位置，并按严重程度随机决定处罚
     */
    public static final void recordFoul(final UnitSprite unitSprite, int x, int y, int severity) {
        // Only the first call after gameFlags is cleared records an incident; later calls in the
        // same stoppage are ignored until play resumes through state 2, 6 or 12.
        if (GameEngine.gameFlags != 0) {
            return;
        }

        // In gameType 2 the incident is charged to slot 11 whatever unit is passed. The severity
        // rolls below are also skipped there, so no card bits are set.
        if (GameCanvas.gameType != 2) {
            GameEngine.incidentUnit = unitSprite;
        } else {
            GameEngine.incidentUnit = GameEngine.unitSlots[11];
        }
        GameEngine.incidentX = x;
        GameEngine.incidentY = y;

        // 禁区内为 0x200，其余为 0x400
        if (y > -5161 && GameEngine.incidentY < 5161
            && (GameEngine.incidentUnit.side == 0 && GameEngine.incidentX < -9216
                || GameEngine.incidentUnit.side == 1 && GameEngine.incidentX > 9216)) {
            // The box test uses the incident unit's own side. A side 0 unit fouling at (-10000,
            // 2000) gets 512, which state 3 turns into a penalty (state 14) for the other team.
            // The same foul at y 6000, or at x exactly -9216, gets 1024 and becomes a free kick
            // (state 10).
            GameEngine.gameFlags = 512;
        } else {
            GameEngine.gameFlags = 1024;
        }

        // Severity is reduced in two chained rolls. A side whose count in counterTable[12 + side] is
        // below roundLimit is more lenient: severity 2 drops to 1 with 80% (else 50%) chance, and
        // severity 1 drops to 0 with 50% (else 33%).
        if (GameCanvas.gameType != 2) {
            // counterTable[12 + side] grows on each entry to state 3 with a 0x200 or 0x400 bit. A
            // side therefore stops being treated leniently once its foul count reaches roundLimit.
            // The count is read for unitSprite's side.
            final int foulCount = GameEngine.counterTable[12 + unitSprite.side];
            final boolean lenient = foulCount < GameEngine.roundLimit;

            if (severity == 2) {
                int chance;
                if (lenient) {
                    chance = 80;
                } else {
                    chance = 50;
                }
                // Because the two rolls are chained, severity 2 can fall all the way to 0 in one
                // call. That happens 0.8 × 0.5 = 40% of the time for a lenient side and 0.5 × 0.33
                // ≈ 16.5% otherwise.
                if (MathUtil.randomBelow(100) < chance) {
                    severity = 1;
                }
            }

            if (severity == 1) {
                int chance;
                if (lenient) {
                    chance = 50;
                } else {
                    chance = 33;
                }
                if (MathUtil.randomBelow(100) < chance) {
                    severity = 0;
                }
            }

            // Bit 4096 (0x1000) removes the unit when state 4 is left. Bit 2048 (0x800) does so
            // only if cardFlags bit 8 is already set from an earlier caution. Severity 0 leaves
            // just the 512 or 1024 bit.
            if (severity == 2) {
                GameEngine.gameFlags |= 4096;
                return;
            }
            if (severity == 1) {
                GameEngine.gameFlags |= 2048;
            }
        }
    }

    /**
     * 开场演示的镜头流程
     */
    private static void updateIntro() {
        // The skip is refused once subState is 9 and stateTimer is 3 or less, so a held key cannot
        // keep restarting the final countdown. After a skip the default step runs four more times:
        // 3 drops to 2 and sets cameraState 8, then to 1, then to 0, and the next call sets
        // nextState 1.
        if ((GameEngine.subState < 9 || GameEngine.stateTimer > 3) && (GameCanvas.inputHistory[4] & 32) != 0) {
            // 按键跳过
            GameEngine.stateTimer = 3;
            GameEngine.subState = 9;
        }
        switch (GameEngine.subState) {
            case 0:
            case 1:
            case 5:
            case 8:
                // These steps wait until the camera pan is within 113 of cameraOverride. Only the
                // step from 0 to 1 also sets a new target, points 4 and 5. From 1, 5 and 8 the
                // step just advances to 2, 6 and 9, whose targets were set by earlier steps. If
                // the distance test fails, subState is not incremented.
                if (MathUtil.distance(
                    GameEngine.cameraOverride[0] - GameEngine.cameraPanX,
                    GameEngine.cameraOverride[1] - GameEngine.cameraPanY
                ) < 113 && ++GameEngine.subState == 1) {
                    GameEngine.cameraOverride[0] = GameEngine.introCameraPoints[GameEngine.introRoute][4];
                    GameEngine.cameraOverride[1] = GameEngine.introCameraPoints[GameEngine.introRoute][5];
                    return;
                }
                break;
            case 2: {
                // Only the first active unit in walkOutOrder among slots 11 and up is checked. If
                // every such unit is inactive, the loop ends without advancing, and the intro
                // stays in step 2 until a key skip.
                int i = 0;
                while (i < UnitSprite.walkOutOrder.length) {
                    final UnitSprite unit;
                    if ((unit = GameEngine.unitSlots[11 + UnitSprite.walkOutOrder[i]]).inactive) {
                        i++;
                        continue;
                    }
                    if (unit.routeIndex > 1) {
                        GameEngine.cameraOverride[0] = GameEngine.introCameraPoints[GameEngine.introRoute][6];
                        GameEngine.cameraOverride[1] = GameEngine.introCameraPoints[GameEngine.introRoute][7];
                        GameEngine.focusOffsetY = 85;
                        GameEngine.subState++;
                        return;
                    }
                    break;
                }
                return;
            }
            case 3:
            case 6: {
                // Step 3 watches slots from 11, and step 6 watches slots from 0, again only the
                // first active unit in walkOutOrder. Once that unit's speed is 0, a 36-count hold
                // starts and the step moves to 4 or 7.
                int base;
                if (GameEngine.subState == 3) {
                    base = 11;
                } else {
                    base = 0;
                }
                int i = 0;
                while (i < UnitSprite.walkOutOrder.length) {
                    final UnitSprite unit;
                    if ((unit = GameEngine.unitSlots[base + UnitSprite.walkOutOrder[i]]).inactive) {
                        i++;
                        continue;
                    }
                    if (unit.speed == 0) {
                        GameEngine.stateTimer = 36;
                        GameEngine.subState++;
                        return;
                    }
                    break;
                }
                return;
            }
            case 4:
                // Counts down the hold set in step 3, then aims the camera at points 8 and 9.
                if (GameEngine.stateTimer != 0) {
                    GameEngine.stateTimer--;
                    return;
                }
                GameEngine.cameraOverride[0] = GameEngine.introCameraPoints[GameEngine.introRoute][8];
                GameEngine.cameraOverride[1] = GameEngine.introCameraPoints[GameEngine.introRoute][9];
                GameEngine.subState++;
                return;
            case 7:
                // The same hold follows step 6. The 36 set here is counted in the default step,
                // after step 8 has seen the camera reach points 10 and 11.
                if (GameEngine.stateTimer != 0) {
                    GameEngine.stateTimer--;
                    return;
                }
                GameEngine.cameraOverride[0] = GameEngine.introCameraPoints[GameEngine.introRoute][10];
                GameEngine.cameraOverride[1] = GameEngine.introCameraPoints[GameEngine.introRoute][11];
                GameEngine.stateTimer = 36;
                GameEngine.subState++;
                return;
            default:
                // The default case covers step 9. The counter reaching 2 sets cameraState 8, and
                // at 0 the music stops and nextState 1 starts the kickoff.
                if (GameEngine.stateTimer != 0) {
                    if (--GameEngine.stateTimer == 2) {
                        GameEngine.cameraState = 8;
                        return;
                    }
                    break;
                }
                AppMain.stopMusic();
                GameEngine.nextState = 1;
                break;
        }
    }

    /**
     * 判断比赛是否需要中断，否则更新双方界限
     */
    private static void checkStoppage() {
        // The checks run in a fixed order, and the first that applies sets the restart point and
        // moves to state 3. In the same frame, a foul therefore outranks an offside, a ball out of
        // play and the end of time.
        if (GameEngine.incidentUnit != null) {
            GameEngine.restartX = GameEngine.incidentX;
            GameEngine.restartY = GameEngine.incidentY;
            GameEngine.nextState = 3;
        } else if (GameEngine.offsideUnit != null) {
            GameEngine.gameFlags |= 0x100;
            GameEngine.restartX = GameEngine.offsideUnit.posX;
            GameEngine.restartY = GameEngine.offsideUnit.posY;
            GameEngine.nextState = 3;
        } else if (Focus.outFlags != 0) {
            // outFlags is merged into gameFlags unchanged, so state 3 decodes it with the same
            // bits: 0xc for goals, 3 for throw-ins, and 0x10 or 0x20 for the goal lines, with 0x40
            // and 0x10 also read by the corner and goal kick setups for the spot.
            GameEngine.gameFlags |= Focus.outFlags;
            GameEngine.restartX = Focus.focusX;
            GameEngine.restartY = Focus.focusY;
            GameEngine.nextState = 3;
        } else if (GameCanvas.gameType != 4 && GameEngine.elapsedTicks >= GameEngine.timeLimit + GameEngine.bonusTicks
            && (Focus.focusX > -4480 || GameEngine.possessor != null && GameEngine.possessor.side == 0)
            && (Focus.focusX < 4480 || GameEngine.possessor != null && GameEngine.possessor.side == 1)) {
            // 时间到且球不在危险区域
            GameEngine.gameFlags |= 0x2000;
            // Time is only up past timeLimit + bonusTicks, and never in gameType 4. The whistle
            // also waits while the ball is beyond x ±4480 and the wrong team holds it. At focusX
            // 6000 it blows only if a side 1 unit is the possessor. With no possessor, it waits
            // until the ball is back between -4480 and 4480.
            GameEngine.restartX = Focus.focusX;
            GameEngine.restartY = Focus.focusY;
            GameEngine.nextState = 3;
        } else {
            // Lines are only recomputed while play goes on, so after a stoppage the flags stay as
            // they were when it was raised. Both lines are computed before either set of flags,
            // because each updateOffsideFlags call reads the line with its own index.
            computeOffsideLine(0);
            computeOffsideLine(1);
            updateOffsideFlags(0);
            updateOffsideFlags(1);
            UnitSprite.checkTimeout();
        }
        // The controlled unit is re-selected every frame, whether or not a stoppage was raised.
        GameEngine.autoSelectPlayer();
    }

    private static void setupCornerKick() {
        // A fresh two-entry target is made for each corner. State 6 later swaps it with
        // goalViewPoint and drops it when play resumes.
        GameEngine.cameraOverride = new int[2];

        int cornerX;
        // gameFlags bit 16 puts the corner at the negative-x end, and bit 64 puts it on positive
        // y. The camera target is set slightly inside the ball spot on both axes.
        if ((GameEngine.gameFlags & 16) != 0) {
            cornerX = -13259;
            GameEngine.cameraOverride[0] = -12928;
        } else {
            cornerX = 13259;
            GameEngine.cameraOverride[0] = 12928;
        }

        int cornerY;
        if ((GameEngine.gameFlags & 64) != 0) {
            cornerY = 8523;
            GameEngine.cameraOverride[1] = 6912;
        } else {
            cornerY = -8523;
            GameEngine.cameraOverride[1] = -7936;
        }
        Focus.setFocus(cornerX, cornerY, 36, true);

        // goalViewPoint is set at the goal ownSide attacks, positive x for side 0. State 6 swaps
        // it with cameraOverride to show it before the kick.
        if (GameEngine.ownSide == 0) {
            GameEngine.goalViewPoint[0] = 12160;
        } else {
            GameEngine.goalViewPoint[0] = -12160;
        }
        GameEngine.goalViewPoint[1] = 0;

        // The kicking team gets 1792 and the defenders 2342, the same pair setupFreeKick uses.
        Steering.setBallDistance(1792, GameEngine.ownSide);
        Steering.setBallDistance(2342, GameEngine.otherSide);
        UnitSprite.sideBehaviourFlags[0] = 98;
        UnitSprite.sideBehaviourFlags[1] = 98;
        UnitSprite.speedCap = 58;
        // The kicking team gets the span 1920 to 12032 and the defending team 9216 to 12032, both
        // toward the attacked goal. For ownSide 1 both spans are negated and swapped.
        if (GameEngine.ownSide == 0) {
            Steering.placeFormation(0, 1920, 12032, -2581, 2580);
            Steering.placeFormation(1, 9216, 12032, -2581, 2580);
        } else {
            Steering.placeFormation(0, -12032, -9216, -2581, 2580);
            Steering.placeFormation(1, -12032, -1920, -2581, 2580);
        }
        Steering.resetPositions();

        // 选出两项属性之和最高的主罚者
        UnitSprite[] candidates;
        UnitSprite taker;
        // Assumes findNearestUnits returns at least one candidate; candidates[0] is read without a null
        // check.
        int bestScore = (taker = (candidates = GameEngine.findNearestUnits(GameEngine.ownSide, 4, 193, false, true))[0]).stats[3]
            + taker.stats[1];
        // The taker is the candidate with the highest stats[3] + stats[1]. On a tie the earlier
        // candidate stays, because only a strictly higher score replaces it.
        for (int i = 1; i < candidates.length; i++) {
            final UnitSprite candidate;
            final int score = (candidate = candidates[i]).stats[3] + candidate.stats[1];
            if (bestScore < score) {
                taker = candidate;
                bestScore = score;
            }
        }
        // For ownSide 0, the action is sent through controlledUnit right after
        // selectPlayer(taker), so this relies on that call making taker the controlled unit. For
        // ownSide 1, the taker gets action 20 directly.
        if (GameEngine.ownSide == 0) {
            GameEngine.selectPlayer(taker);
            GameEngine.controlledUnit.requestAction(3, true);
        } else {
            taker.requestAction(20, true);
        }
        // subState 0 with a count of 27 starts the state 6 sequence. The sound plays when the
        // count passes 9, and for ownSide 0 the camera swap happens when the count ends.
        GameEngine.subState = 0;
        GameEngine.stateTimer = 27;

        // The i-th nearest attacker gets the i-th spot. If the taker is among them, its spot stays
        // empty and is not passed to the next unit. For ownSide 1 the x values are negated, so
        // spots at 10624 to 11392 become -10624 to -11392.
        final UnitSprite[] attackers = GameEngine.findNearestUnits(GameEngine.ownSide, 5, 7, false, true);
        for (int i = 0; i < attackers.length; i++) {
            final UnitSprite unit;
            if ((unit = attackers[i]) != taker) {
                int posX = 0;
                switch (i) {
                    case 0:
                        posX = 10624;
                        unit.posY = -1280;
                        break;
                    case 1:
                        posX = 10624;
                        unit.posY = 1280;
                        break;
                    case 2:
                        posX = 11264;
                        unit.posY = 0;
                        break;
                    case 3:
                        posX = 11392;
                        unit.posY = -1280;
                        break;
                    case 4:
                        posX = 11392;
                        unit.posY = 1280;
                        break;
                    default:
                        break;
                }
                if (GameEngine.ownSide == 0) {
                    unit.posX = posX;
                } else {
                    unit.posX = -posX;
                }
                unit.requestAction(30, true);
            }
        }

        final UnitSprite defender;
        // One defender stands at x ±13184 on the corner's end and y ±1093 on the corner's side of
        // the goal.
        if ((defender = GameEngine.findNearestUnit(GameEngine.otherSide, 249, false, true)) != null) {
            if ((GameEngine.gameFlags & 16) != 0) {
                defender.posX = -13184;
            } else {
                defender.posX = 13184;
            }
            if ((GameEngine.gameFlags & 64) != 0) {
                defender.posY = 1093;
            } else {
                defender.posY = -1093;
            }
            defender.requestAction(29, true);
        }
        // The first slot of the defending team is placed on the goal line at x ±13184, y 0. That
        // is slot 11 when ownSide is 0, otherwise slot 0.
        if (GameEngine.ownSide == 0) {
            GameEngine.unitSlots[11].posX = 13184;
            GameEngine.unitSlots[11].posY = 0;
            GameEngine.unitSlots[11].requestAction(29, true);
        } else {
            GameEngine.unitSlots[0].posX = -13184;
            GameEngine.unitSlots[0].posY = 0;
            GameEngine.unitSlots[0].requestAction(29, true);
        }
        GameEngine.selectPlayer(GameEngine.findNearestUnit(GameEngine.otherSide, 199, true, true));
        GameEngine.updateMarking(true);
        // counterTable[9 + side] counts the corners taken by that side.
        GameEngine.counterTable[9 + GameEngine.ownSide]++;
        AppMain.playSound(4, false);
        GameEngine.showPlayerMarker = true;
        GameEngine.showPassTargetMarker = true;
    }

    /**
     * gameFlags bit 16 again picks the negative-x end and bit 64 positive y, giving the spot
     * (±12032, ±2345). setupFreeKick snaps to this same spot.
     */
    private static void setupGoalKick() {
        int kickX;
        if ((GameEngine.gameFlags & 16) != 0) {
            kickX = -12032;
        } else {
            kickX = 12032;
        }
        int kickY;
        if ((GameEngine.gameFlags & 64) != 0) {
            kickY = 2345;
        } else {
            kickY = -2345;
        }
        Focus.setFocus(kickX, kickY, 36, true);
        UnitSprite.speedCap = 111;
        // Every unit except keeper gets action 21. keeper gets action 9 and is selected when
        // ownSide is 0, otherwise action 34. If findNearestUnit returns null, no slot matches and
        // every unit gets 21.
        final UnitSprite keeper = GameEngine.findNearestUnit(GameEngine.ownSide, 254, false, true);
        int index = GameEngine.unitSlots.length;
        while (index-- > 0) {
            if (GameEngine.unitSlots[index] != keeper) {
                GameEngine.unitSlots[index].requestAction(21, true);
                continue;
            }
            if (GameEngine.ownSide == 0) {
                GameEngine.unitSlots[index].requestAction(9, true);
                GameEngine.selectPlayer(GameEngine.unitSlots[index]);
                continue;
            }
            GameEngine.unitSlots[index].requestAction(34, true);
        }
        // Both teams' y spans run from formationBounds[side][3] × 256 to its negation, so they
        // follow flipLayout's current bounds. A bound of -20 gives -5120 to 5120.
        Steering.placeFormation(0, -4480, 2240, UnitSprite.formationBounds[0][3] << 8, -UnitSprite.formationBounds[0][3] << 8);
        Steering.placeFormation(1, -2240, 4480, UnitSprite.formationBounds[1][3] << 8, -UnitSprite.formationBounds[1][3] << 8);
        Steering.resetPositions();
        final UnitSprite defender;
        // findNearestUnit may return the keeper itself, in which case nothing is moved.
        if ((defender = GameEngine.findNearestUnit(GameEngine.ownSide, 251, false, true)) != keeper) {
            if (GameEngine.ownSide == 0) {
                defender.posX = -8064;
            } else {
                defender.posX = 8064;
            }
            // A defender standing at posY 0 goes to the negative side.
            if (defender.posY > 0) {
                defender.posY = 4352;
            } else {
                defender.posY = -4352;
            }
        }
        AppMain.playSound(4, false);
        GameEngine.showPlayerMarker = true;
        GameEngine.showPassTargetMarker = true;
    }

    private static void setupFreeKick() {
        int kickX = GameEngine.restartX;
        int kickY = GameEngine.restartY;
        // A spot with |y| < 5161 lands here when it is at x < -9216 for ownSide 0 or at x > 9216
        // for ownSide 1. The mask 254 unit then takes the kick; elsewhere a mask 7 unit does. A
        // taker that is already set is reused, as in the drill, where state 10's exit keeps it.
        if ((GameEngine.ownSide == 1 && kickX > 9216 || GameEngine.ownSide == 0 && kickX < -9216)
            && kickY < 5161 && kickY > -5161) {
            if (GameEngine.freeKickTaker == null) {
                GameEngine.freeKickTaker = GameEngine.findNearestUnit(GameEngine.ownSide, 254, false, true);
            }
            // Inside the inner zone, |x| > 12032 and |y| < 2345, the spot moves to that zone's
            // corner on the same quarter. For example, (-12800, 1000) becomes (-12032, 2345), and
            // a kickY of 0 goes to -2345.
            if ((kickX > 12032 || kickX < -12032) && kickY < 2345 && kickY > -2345) {
                if (kickX > 0) {
                    kickX = 12032;
                } else {
                    kickX = -12032;
                }
                if (kickY > 0) {
                    kickY = 2345;
                } else {
                    kickY = -2345;
                }
            }
        } else {
            if (GameEngine.freeKickTaker == null) {
                GameEngine.freeKickTaker = GameEngine.findNearestUnit(GameEngine.ownSide, 7, false, true);
            }
            // Spots outside the box are clamped to x ±13440 and y ±8704.
            if (kickX < -13440) {
                kickX = -13440;
            } else if (kickX > 13440) {
                kickX = 13440;
            }
            if (kickY < -8704) {
                kickY = -8704;
            } else if (kickY > 8704) {
                kickY = 8704;
            }
        }
        Focus.setFocus(kickX, kickY, 36, true);

        // 指向球门的方向
        int dx;
        // dx and dy point from the spot to the centre of the goal ownSide attacks, at x ±13440, y
        // 0. They feed the camera target and the wall line.
        if (GameEngine.ownSide == 0) {
            dx = 13440 - kickX;
        } else {
            dx = -13440 - kickX;
        }
        int dy = -kickY;
        // The wall size follows how far upfield the spot is. For ownSide 0, x 10000 gets 2 (camera
        // x 10880 except in the drill), x 6000 with |y| ≤ 5161 gets 4, and x 6000 with y 7000 gets
        // 3. Spots at or behind x 3200 get no wall; ownSide 1 mirrors this at -3200.
        if (GameEngine.ownSide == 0 && kickX > 3200) {
            GameEngine.goalViewPoint[1] = 0;
            if (kickX > 9216) {
                GameEngine.wallSize = 2;
                if (GameCanvas.gameType == 3) {
                    GameEngine.goalViewPoint[0] = 12160;
                } else {
                    GameEngine.goalViewPoint[0] = 10880;
                }
            } else if (kickY <= 5161 && kickY >= -5161) {
                GameEngine.wallSize = 4;
                GameEngine.goalViewPoint[0] = 12160;
                if (kickY < 0) {
                    // For the 4-unit case the aim point moves off centre to y ∓1093 on the spot's
                    // side. At kickY -3000, dy becomes 3000 - 1093 = 1907, so the aim y is -3000 +
                    // 1907 = -1093.
                    dy -= 1093;
                } else {
                    dy += 1093;
                }
            } else {
                GameEngine.wallSize = 3;
                GameEngine.goalViewPoint[0] = 12160;
            }
        } else if (GameEngine.ownSide == 1 && kickX < -3200) {
            GameEngine.goalViewPoint[1] = 0;
            if (kickX < -9216) {
                GameEngine.wallSize = 2;
                GameEngine.goalViewPoint[0] = -10880;
            } else if (kickY <= 5161 && kickY >= -5161) {
                GameEngine.wallSize = 4;
                GameEngine.goalViewPoint[0] = -12160;
                if (kickY < 0) {
                    dy -= 1093;
                } else {
                    dy += 1093;
                }
            } else {
                GameEngine.wallSize = 3;
                GameEngine.goalViewPoint[0] = -12160;
            }
        } else {
            GameEngine.wallSize = 0;
        }
        // In the drill, only the taker stays active in slots 0–10. drillConfigs entry 2 set to 0
        // removes the wall, and entry 3 set to 0 removes slot 11. Slots 12–21 are active only up
        // to wallSize: with wallSize 3, that is slots 12, 13 and 14.
        if (GameCanvas.gameType == 3) {
            GameEngine.timerRunning = true;
            GameEngine.holdTimer = 0;
            GameEngine.holdCount = 0;
            for (int i = 0; i < 11; i++) {
                GameEngine.unitSlots[i].inactive = GameEngine.freeKickTaker != GameEngine.unitSlots[i];
            }
            if (GameEngine.drillConfigs[GameEngine.drillIndex][2] == 0) {
                GameEngine.wallSize = 0;
            }
            GameEngine.unitSlots[11].inactive = GameEngine.drillConfigs[GameEngine.drillIndex][3] == 0;
            for (int i = 1; i < 11; i++) {
                GameEngine.unitSlots[i + 11].inactive = i > GameEngine.wallSize;
            }
        }
        // The length is at least 1, so the divisions below never divide by zero when the spot sits
        // on the aim point. scale puts the camera 512 units along the aim. Length 4096 gives scale
        // 32, and dx 4096 moves x by 4096 × 32 >> 8 = 512.
        final int length = MathUtil.max(MathUtil.distance(dx, dy), 1);
        final int scale = 131072 / length;
        (GameEngine.cameraOverride = new int[2])[0] = kickX + (dx * scale >> 8);
        GameEngine.cameraOverride[1] = kickY + (dy * scale >> 8);
        // With no wall, both teams are placed ahead of the spot, from kickX + 1280 or + 2560 up to
        // 9216 for ownSide 0. Outside the drill, subState 3 skips the camera preview, so state 10
        // just waits for a possessor.
        if (GameEngine.wallSize == 0) {
            if (GameEngine.ownSide == 0) {
                Steering.placeFormation(0, kickX + 1280, 9216, -5161, 5161);
                Steering.placeFormation(1, kickX + 2560, 9216, -5161, 5161);
            } else {
                Steering.placeFormation(0, -9216, kickX - 2560, -5161, 5161);
                Steering.placeFormation(1, -9216, kickX - 1280, -5161, 5161);
            }
            Steering.resetPositions();
            if (GameCanvas.gameType != 3) {
                GameEngine.subState = 3;
            } else {
                GameEngine.subState = 0;
                GameEngine.stateTimer = 27;
            }
        } else {
            // A central spot gives a span leaning away from the spot's own y: kickY -3000 gives
            // -2345 to 5161. A wide spot gives -3753 to 3753.
            int minY;
            int maxY;
            if (kickY >= -5161 && kickY <= 5161) {
                if (kickY < 0) {
                    minY = -2345;
                    maxY = 5161;
                } else {
                    minY = -5161;
                    maxY = 2345;
                }
            } else {
                minY = -3753;
                maxY = 3753;
            }
            if (GameEngine.ownSide == 0) {
                Steering.placeFormation(0, 0, 12032, minY, maxY);
                Steering.placeFormation(1, 9216, 12032, minY, maxY);
            } else {
                Steering.placeFormation(0, -12032, -9216, minY, maxY);
                Steering.placeFormation(1, -12032, 0, minY, maxY);
            }
            Steering.resetPositions();

            // 人墙沿垂直于射门方向排开
            final int wallScale = 599552 / length;
            // wallScale centres the wall 599552 / 256 = 2342 units along the aim, the same
            // distance the defenders get from setBallDistance. step spaces units 256 apart across
            // the aim. The first unit starts (wallSize - 1) × 128 to one side, so a 3-unit wall
            // stands at +256, 0 and -256 across the line.
            final int wallCenterX = kickX + (dx * wallScale >> 8);
            final int wallCenterY = kickY + (dy * wallScale >> 8);
            final int step = 65536 / length;
            int wallX = wallCenterX + (dy * step * (GameEngine.wallSize - 1) >> 9);
            int wallY = wallCenterY - (dx * step * (GameEngine.wallSize - 1) >> 9);
            int roleMask;
            if (GameCanvas.gameType == 3) {
                roleMask = 1;
            } else {
                roleMask = 7;
            }
            UnitSprite[] wall;
            int index = (wall = GameEngine.findNearestUnits(GameEngine.otherSide, GameEngine.wallSize, roleMask, false, true)).length;
            while (index-- > 0) {
                // Null entries and units with status bit 1 are skipped without using up a spot,
                // and the next unit takes that spot.
                if (wall[index] != null && (wall[index].status & 1) == 0) {
                    wall[index].posX = wallX;
                    wall[index].posY = wallY;
                    wall[index].requestAction(29, true);
                    wallX -= dy * step >> 8;
                    wallY += dx * step >> 8;
                }
            }
            GameEngine.subState = 0;
            GameEngine.stateTimer = 27;
        }
        Steering.setBallDistance(1792, GameEngine.ownSide);
        Steering.setBallDistance(2342, GameEngine.otherSide);
        UnitSprite.sideBehaviourFlags[GameEngine.ownSide] = 98;
        UnitSprite.sideBehaviourFlags[GameEngine.otherSide] = 98;
        UnitSprite.speedCap = 83;
        // The heading uses -kickY rather than dy, so it points at y 0 even when the 1093 shift
        // moved the camera aim. The taker is then set back from the ball along that heading by
        // cosine and sine times 1280 shifted right by 8, with y kept within -9300 to 9440.
        GameEngine.freeKickTaker.heading = MathUtil.angleOf(dx, -kickY);
        GameEngine.freeKickTaker.posX = Focus.focusX - (MathUtil.cosine(GameEngine.freeKickTaker.heading) * 1280 >> 8);
        GameEngine.freeKickTaker.posY = Focus.focusY - (MathUtil.sine(GameEngine.freeKickTaker.heading) * 1280 >> 8);
        if (GameEngine.freeKickTaker.posY < -9300) {
            GameEngine.freeKickTaker.posY = -9300;
        } else if (GameEngine.freeKickTaker.posY > 9440) {
            GameEngine.freeKickTaker.posY = 9440;
        }
        GameEngine.freeKickTaker.velX = 0;
        GameEngine.freeKickTaker.velY = 0;
        // A side 0 taker gets action 8 and is selected; a side 1 taker gets action 31.
        if (GameEngine.freeKickTaker.side == 0) {
            GameEngine.freeKickTaker.requestAction(8, true);
            GameEngine.selectPlayer(GameEngine.freeKickTaker);
        } else {
            GameEngine.freeKickTaker.requestAction(31, true);
        }
        // With a wall, up to five attackers get random spots near the goal. x is 9600 plus
        // randomBelow(2048) for ownSide 0, or -11648 plus the same for ownSide 1. For a central
        // spot, their y is drawn on the side opposite kickY. For a wide spot, it spans from -5161
        // upward on both sides.
        if (GameEngine.wallSize != 0) {
            UnitSprite[] attackers;
            int index = (attackers = GameEngine.findNearestUnits(GameEngine.ownSide, 5, 7, false, true)).length;
            while (index-- > 0) {
                final UnitSprite unit;
                if ((unit = attackers[index]) != GameEngine.freeKickTaker && unit != null) {
                    if (GameEngine.ownSide == 0) {
                        unit.posX = 9600 + MathUtil.randomBelow(2048);
                    } else {
                        unit.posX = -11648 + MathUtil.randomBelow(2048);
                    }
                    if (kickY <= 5161 && kickY >= -5161) {
                        if (kickY < 0) {
                            unit.posY = MathUtil.randomBelow(5161);
                        } else {
                            unit.posY = -5161 + MathUtil.randomBelow(5161);
                        }
                    } else {
                        unit.posY = -5161 + (MathUtil.randomBelow(5161) << 1);
                    }
                    unit.requestAction(30, true);
                }
            }
            final UnitSprite partner;
            // With a 3-unit wall, one extra attacker stands 2342 from the spot at the taker's
            // heading plus or minus 21. The sign comes from kickY's sign combined with ownSide.
            if (GameEngine.wallSize == 3 && (partner = GameEngine.findNearestUnit(GameEngine.ownSide, 249, false, true)) != GameEngine.freeKickTaker
                && partner != null) {
                int angle;
                if ((kickY < 0) ^ (GameEngine.ownSide == 1)) {
                    angle = GameEngine.freeKickTaker.heading + 21;
                } else {
                    angle = GameEngine.freeKickTaker.heading - 21;
                }
                partner.posX = kickX + (2342 * MathUtil.cosine(angle) >> 8);
                partner.posY = kickY + (2342 * MathUtil.sine(angle) >> 8);
                partner.requestAction(30, true);
            }
        }
        GameEngine.selectPlayer(GameEngine.findNearestUnit(GameEngine.otherSide, 249, true, true));
        GameCanvas.startBanner(GameCanvas.stringTable[125], 0);
        AppMain.playSound(4, false);
        GameEngine.showPlayerMarker = true;
        GameEngine.showPassTargetMarker = true;
    }

    /**
     * Prepares one drill attempt: unmirrored layout, side 0 as ownSide, and the camera and restart
     * point taken from drillConfigs[drillIndex]. State 11's update moves straight on to state 10,
     * whose setup reads that restart point.
     */
    private static void setupDrill() {
        GameEngine.timerRunning = false;
        GameEngine.lastToucher = null;
        GameEngine.possessor = null;
        Steering.setSideLine(0, -8704, 0, 8704, 0);
        Steering.setSideLine(0, 8704, 0, -8704, 1);
        flipLayout(false);
        GameEngine.cameraPanX = GameEngine.drillConfigs[GameEngine.drillIndex][0];
        GameEngine.cameraPanY = GameEngine.drillConfigs[GameEngine.drillIndex][1];
        GameEngine.restartX = GameEngine.cameraPanX;
        GameEngine.restartY = GameEngine.cameraPanY;
        Steering.resetPositions();
        setSides(0, false);
        resetOffside();
        GameEngine.updateMarking(false);
        int index = GameEngine.unitSlots.length;
        while (index-- > 0) {
            final UnitSprite unit;
            // Units with status bit 1 get action 32 and the rest get 17, the same split state 4's
            // exit uses for a cautioned unit.
            if (((unit = GameEngine.unitSlots[index]).status & 1) != 0) {
                unit.requestAction(32, true);
                continue;
            }
            unit.requestAction(17, true);
        }
        // startTick and challengeTicks start at 0. State 10 sets startTick again when its preview
        // ends.
        GameEngine.startTick = 0;
        GameEngine.challengeTicks = 0;
        GameEngine.recording = true;
    }

    /**
     * Every unit is pushed back to x 9216, or -9216 for ownSide 1, and given action 29.
     * GameEngine.setupPenalty then gets the nearest ownSide mask 7 unit.
     */
    private static void setupPenalty() {
        GameEngine.possessionSide = GameEngine.ownSide;
        int index = GameEngine.unitSlots.length;
        while (index-- > 0) {
            final UnitSprite unit = GameEngine.unitSlots[index];
            // 所有单位退出禁区
            if (GameEngine.ownSide == 0) {
                if (unit.posX > 9216) {
                    unit.posX = 9216;
                }
            } else if (unit.posX < -9216) {
                unit.posX = -9216;
            }
            unit.requestAction(29, true);
        }
        GameEngine.setupPenalty(GameEngine.findNearestUnit(GameEngine.ownSide, 7, false, true));
        GameCanvas.startBanner(GameCanvas.stringTable[126], 0);
        AppMain.playSound(4, false);
        GameEngine.showPlayerMarker = true;
        GameEngine.showPassTargetMarker = false;
    }

    private static void setupShootoutKick() {
        GameEngine.possessionSide = GameEngine.ownSide;
        // State 5 reads the 0xc bits of gameFlags as this kick's result, so bits left from the
        // previous kick are cleared first.
        GameEngine.gameFlags = 0;
        GameEngine.incidentUnit = null;
        // The orientation is set from the kicking side on every kick, mirrored when ownSide is 1.
        flipLayout(GameEngine.ownSide == 1);
        int index = GameEngine.unitSlots.length;
        while (index-- > 0) {
            final UnitSprite unit = GameEngine.unitSlots[index];
            // The shootout line-up is spread by typeIndex, 256 units apart, with up to 256 units of
            // jitter. Side 0 stands on positive y and side 1 on negative y.
            unit.posX = (unit.typeIndex << 8) - 1536 + MathUtil.randomBelow(256);
            if (unit.side == 0) {
                unit.posY = 256 + MathUtil.randomBelow(1024);
            } else {
                unit.posY = -256 - MathUtil.randomBelow(1024);
            }
            unit.requestAction(29, true);
        }
        UnitSprite shooter;
        GameEngine.setupPenalty(shooter = GameEngine.pickPenaltyTaker());
        // The banner appears once per shootout: the first round of phase 4 with side 0 kicking,
        // and never in gameType 5.
        if (GameCanvas.gameType != 5 && GameEngine.phase == 4 && GameEngine.ownSide == 0 && GameEngine.shootoutRound == 0) {
            GameCanvas.startBanner(GameCanvas.stringTable[243], 0);
        }
        AppMain.playSound(4, false);
        GameEngine.statusText = shooter.name;
        GameEngine.timerRunning = true;
        GameEngine.holdTimer = 0;
        GameEngine.holdCount = 0;
        GameEngine.showPlayerMarker = true;
        GameEngine.showPassTargetMarker = false;
    }

    /**
     * A transition happens only when nextState differs from currentState. The exit code of the old
     * state runs, then previousState is stored, then the entry code of the new state, then, in the
     * same call, that state's per-frame code. Exit code that writes nextState, as state 4's
     * forfeit does, redirects the transition at once, because the entry switch reads nextState
     * afterward. Per-frame code that writes it takes effect on the next call.
     */
    public static final void updateStateMachine() {
        if (GameEngine.nextState != GameEngine.currentState) {
            // 离开当前状态
            switch (GameEngine.currentState) {
                case 0:
                    // Leaving the intro picks the kickoff orientation at random, replacing the one
                    // the intro used.
                    flipLayout(MathUtil.randomBelow(2) == 0);
                    GameEngine.frameCounter |= 8;
                    // frameCounter bit 8 is set before saveConfig here, and again on leaving
                    // states 3 and 16.
                    GameCanvas.saveConfig();
                    GameEngine.focusOffsetY = 113;
                    GameEngine.updateMarking(false);
                    break;
                case 1:
                    GameEngine.stateTicks = 0;
                    // In mode 4, startTick is set only while scoreBoard[1] is 0.
                    if (GameCanvas.gameType == 4 && GameEngine.scoreBoard[1] == 0) {
                        GameEngine.startTick = GameCanvas.frameCounter;
                    }
                    break;
                case 3:
                    GameEngine.possessionSide = GameEngine.ownSide;
                    Steering.resetPositions();
                    resetOffside();
                    // Lineups are not reapplied when heading to state 16 or 4. State 4's own exit
                    // applies them after the card has been dealt with.
                    if (GameEngine.nextState != 16 && GameEngine.nextState != 4) {
                        GameEngine.applyLineup(0);
                        GameEngine.applyLineup(1);
                    }
                    GameEngine.updateMarking(false);
                    GameEngine.frameCounter |= 8;
                    break;
                case 4:
                    GameEngine.possessionSide = GameEngine.ownSide;
                    // Removal happens on 0x1000, or on 0x800 when cardFlags bit 8 already records
                    // an earlier caution. Otherwise the else branch sets that bit.
                    if ((GameEngine.gameFlags & 0x1000) != 0
                        || (GameEngine.gameFlags & 0x800) != 0 && (GameEngine.incidentUnit.cardFlags & 8) != 0) {
                        // 罚下场
                        GameEngine.incidentUnit.cardFlags |= 0x10;
                        GameEngine.incidentUnit.inactive = true;
                        // remaining drops by one for each inactive slot of the team, including the
                        // unit just removed. The team loses once it falls below 7. With 4 slots
                        // inactive before this card, the fifth makes remaining 6, and the score
                        // becomes 3–0 for the other side.
                        int remaining = 11;
                        int index = GameEngine.incidentUnit.slotOffset + 11;
                        while (index-- > GameEngine.incidentUnit.slotOffset) {
                            if (!GameEngine.unitSlots[index].inactive || --remaining >= 7) {
                                continue;
                            }
                            // 场上人数不足 7 人，判负
                            GameEngine.scoreBoard[GameEngine.incidentUnit.side] = 0;
                            GameEngine.scoreBoard[1 - GameEngine.incidentUnit.side] = 3;
                            // Bits 0xc of frameCounter are kept, and bit 0 records the winning side:
                            // 1 when side 0 is removed.
                            GameEngine.frameCounter = GameEngine.frameCounter & 0xc | 1 - GameEngine.incidentUnit.side;
                            GameEngine.goalScorers[0] = null;
                            // In gameType 4 the forfeit goes through
                            // GameStateDisplay.setNextState(68) instead of state 16.
                            if (GameCanvas.gameType != 4) {
                                GameEngine.nextState = 16;
                            } else {
                                GameStateDisplay.setNextState(68);
                            }
                            break;
                        }
                        // A unit with substitutionRole 2 is unlinked from its partner on both ends
                        // before leaving, and releaseCount grows by one.
                        if (GameEngine.incidentUnit.substitutionRole == 2) {
                            GameEngine.incidentUnit.substitutionPartner.substitutionPartner = null;
                            GameEngine.incidentUnit.substitutionPartner.substitutionRole = 0;
                            GameEngine.incidentUnit.substitutionPartner = null;
                            GameEngine.incidentUnit.substitutionRole = 0;
                            GameCanvas.releaseCount++;
                        }
                        // When the removed unit has status bit 1, it is swapped with the first
                        // active entry of GameCanvas.players for its side, starting at index 0 for
                        // side 0 and 16 for side 1.
                        if ((GameEngine.incidentUnit.status & 1) != 0) {
                            int base;
                            if (GameEngine.incidentUnit.side == 0) {
                                base = 0;
                            } else {
                                base = 16;
                            }
                            for (int i = 0; i < 11; i++) {
                                final UnitSprite substitute;
                                if (!(substitute = GameCanvas.players[i + base]).inactive) {
                                    GameCanvas.swapPlayers(GameEngine.incidentUnit.playerIndex, substitute.playerIndex);
                                    break;
                                }
                            }
                        }
                    } else {
                        // A first caution only sets cardFlags bit 8. The unit stays on and gets
                        // action 32 or 17 according to its status bit.
                        GameEngine.incidentUnit.cardFlags |= 8;
                        if ((GameEngine.incidentUnit.status & 1) != 0) {
                            GameEngine.incidentUnit.requestAction(32, true);
                        } else {
                            GameEngine.incidentUnit.requestAction(17, true);
                        }
                    }
                    GameEngine.flush();
                    GameEngine.followedUnit = null;
                    GameEngine.applyLineup(0);
                    GameEngine.applyLineup(1);
                    GameEngine.timerRunning = true;
                    break;
                case 5:
                    GameEngine.possessionSide = GameEngine.ownSide;
                    break;
                case 9:
                    GameEngine.unlockMarkingRange();
                    break;
                case 10:
                    // In the drill the taker is kept, so setupFreeKick reuses it on the next
                    // attempt.
                    if (GameCanvas.gameType != 3) {
                        GameEngine.freeKickTaker = null;
                    }
                    GameEngine.cameraOverride = null;
                    GameEngine.focusOffsetY = 113;
                    break;
                case 13:
                    // A goal (0xc) in any drill but the last moves on to the next drill with
                    // attemptCount back at 1. A miss keeps drillIndex, and state 13's update
                    // counts the extra attempt.
                    if (GameEngine.drillIndex < GameEngine.drillCount - 1 && (GameEngine.gameFlags & 0xc) != 0) {
                        GameEngine.attemptCount = 1;
                        GameEngine.drillIndex++;
                    }
                    // behaviourMask goes back to 0 here, after state 12's entry set it to -1 for
                    // the shot.
                    GameEngine.freeKickTaker.behaviourMask = 0;
                    break;
                case 16:
                    GameEngine.frameCounter |= 8;
                    GameCanvas.saveConfig();
                    break;
                default:
                    break;
            }
            GameEngine.previousState = GameEngine.currentState;
            // 进入新状态
            switch (GameEngine.currentState = GameEngine.nextState) {
                case 0: {
                    GameCanvas.startBanner(null, 3);
                    byte flags;
                    // The introVariants entry chosen by flagsData[5] gives the camera route in bit
                    // 1 and the orientation in bit 2; bit 2 clear means mirrored.
                    GameEngine.introRoute = (flags = GameEngine.introVariants[GameCanvas.flagsData[5]]) & 1;
                    flipLayout((flags & 2) != 2);
                    // The resource is opened and closed at once, with nothing read in between.
                    GameCanvas.openResource("/u");
                    GameCanvas.closeResource();
                    // The camera starts at points 0 and 1 and heads for points 2 and 3.
                    // updateIntro moves the target on through points 4 to 11.
                    GameEngine.cameraPanX = GameEngine.introCameraPoints[GameEngine.introRoute][0];
                    GameEngine.cameraPanY = GameEngine.introCameraPoints[GameEngine.introRoute][1];
                    GameEngine.followedUnit = null;
                    (GameEngine.cameraOverride = new int[2])[0] = GameEngine.introCameraPoints[GameEngine.introRoute][2];
                    GameEngine.cameraOverride[1] = GameEngine.introCameraPoints[GameEngine.introRoute][3];
                    GameEngine.timerRunning = false;
                    GameEngine.holdTimer = 0;
                    GameEngine.holdCount = 0;
                    GameEngine.subState = 0;
                    Focus.setFocus(0, 0, 36, true);
                    UnitSprite.speedCap = 83;
                    int index = GameEngine.unitSlots.length;
                    while (index-- > 0) {
                        GameEngine.unitSlots[index].requestAction(12, true);
                    }
                    // Keeping only the low two bits clears bits 4 and 8, which the goal replay and
                    // the saves set.
                    GameEngine.frameCounter &= 3;
                    AppMain.playSound(9, true);
                    GameEngine.showPlayerMarker = false;
                    GameEngine.showPassTargetMarker = false;
                    break;
                }
                case 1: {
                    Focus.setFocus(0, 0, 36, true);
                    GameEngine.followedUnit = null;
                    GameEngine.cameraOverride = null;
                    GameEngine.cameraPanX = 0;
                    GameEngine.cameraPanY = 0;
                    if ((GameEngine.initialSide & 2) != 0) {
                        // Bit 2 of initialSide asks for a change of ends. XOR with 3 clears that
                        // bit and swaps the low bit, so 2 becomes 1 and 3 becomes 0.
                        setSides(GameEngine.initialSide ^= 3, false);
                        flipLayout(!GameEngine.mirrored);
                    }
                    Steering.setSideLine(0, -8704, 0, 8704, 0);
                    Steering.setSideLine(0, 8704, 0, -8704, 1);
                    // Both teams get 2342 at kickoff. The formations split at x 0: side 0 from
                    // -6720 to 0 and side 1 from 0 to 6720, with the y span built from
                    // formationBounds as in setupGoalKick.
                    Steering.setBallDistance(2342, 0);
                    Steering.setBallDistance(2342, 1);
                    UnitSprite.sideBehaviourFlags[0] = 80;
                    UnitSprite.sideBehaviourFlags[1] = 80;
                    UnitSprite.speedCap = 83;
                    Steering.placeFormation(0, -6720, 0, UnitSprite.formationBounds[0][3] << 8, -UnitSprite.formationBounds[0][3] << 8);
                    Steering.placeFormation(1, 0, 6720, UnitSprite.formationBounds[1][3] << 8, -UnitSprite.formationBounds[1][3] << 8);
                    int index = GameEngine.unitSlots.length;
                    while (index-- > 0) {
                        GameEngine.unitSlots[index].requestAction(24, true);
                        GameEngine.unitSlots[index].onPitch = true;
                    }
                    UnitSprite[] strikers;
                    // The two strikers are ordered by homeY so that strikers[0] is the one with
                    // the smaller offset and takes the kick.
                    if ((strikers = GameEngine.findNearestUnits(GameEngine.ownSide, 2, 63, false, true))[0].homeY > strikers[1].homeY) {
                        final UnitSprite swap = strikers[0];
                        strikers[0] = strikers[1];
                        strikers[1] = swap;
                    }
                    if (0 == GameEngine.ownSide) {
                        // strikers[0] takes action 4 when ownSide is 0 and 22 otherwise.
                        // strikers[1] gets 23 either way.
                        strikers[0].requestAction(4, true);
                    } else {
                        strikers[0].requestAction(22, true);
                    }
                    strikers[1].requestAction(23, true);
                    // selectPlayer is called twice, first for the kicker and then for the nearest
                    // otherSide unit with mask 1.
                    GameEngine.selectPlayer(strikers[0]);
                    GameEngine.selectPlayer(GameEngine.findNearestUnit(GameEngine.otherSide, 1, false, true));
                    UnitSprite[] defenders;
                    // The defenders' home spots change only when both are found and neither has
                    // status bit 1. They go to x ∓768 and ∓512 on otherSide's side of 0, with y
                    // -2854 and 2854; the one with the lower homeY takes -2854.
                    if ((defenders = GameEngine.findNearestUnits(GameEngine.otherSide, 2, 63, false, true))[0] != null && defenders[1] != null
                        && ((defenders[0].status | defenders[1].status) & 1) == 0) {
                        if (defenders[0].homeY > defenders[1].homeY) {
                            final UnitSprite swap = defenders[0];
                            defenders[0] = defenders[1];
                            defenders[1] = swap;
                        }
                        if (GameEngine.otherSide == 0) {
                            defenders[0].homeX = -768;
                            defenders[1].homeX = -512;
                        } else {
                            defenders[0].homeX = 768;
                            defenders[1].homeX = 512;
                        }
                        defenders[0].homeY = -2854;
                        defenders[1].homeY = 2854;
                    }
                    final UnitSprite keeper;
                    // Only when ownSide is 0 does the otherSide unit found with mask 193 get homeY
                    // 0.
                    if (0 == GameEngine.ownSide && (keeper = GameEngine.findNearestUnit(GameEngine.otherSide, 193, false, false)) != null) {
                        keeper.homeY = 0;
                    }
                    // Banner 101 shows only at the start of phase 2 with no time elapsed. Every
                    // other kickoff shows 197.
                    if (GameEngine.phase == 2 && GameEngine.elapsedTicks == 0) {
                        GameCanvas.startBanner(GameCanvas.stringTable[101], 0);
                    } else {
                        GameCanvas.startBanner(GameCanvas.stringTable[197], 0);
                    }
                    AppMain.playSound(3, false);
                    // In gameType 2 the clock stays stopped through the kickoff.
                    GameEngine.timerRunning = GameCanvas.gameType != 2;
                    GameEngine.showPlayerMarker = true;
                    GameEngine.showPassTargetMarker = true;
                    break;
                }
                case 2:
                    // Entering open play zeros gameFlags and incidentUnit, which lets recordFoul
                    // register a new incident.
                    GameEngine.gameFlags = 0;
                    GameEngine.incidentUnit = null;
                    UnitSprite.sideBehaviourFlags[0] = 66;
                    UnitSprite.sideBehaviourFlags[1] = 66;
                    UnitSprite.speedCap = GameEngine.topSpeeds[0];
                    // In gameType 2, offside is reset each time play resumes. Other modes switch
                    // recording back on instead.
                    if (GameCanvas.gameType == 2) {
                        resetOffside();
                    } else {
                        GameEngine.recording = true;
                    }
                    GameEngine.showPlayerMarker = true;
                    GameEngine.showPassTargetMarker = true;
                    break;
                case 3: {
                    // Recording stops at every stoppage and restarts on the next entry to state 2
                    // or 12, or at state 6's hand-over.
                    GameEngine.recording = false;
                    if (0 != (GameEngine.gameFlags & 0xc)) {
                        // 进球
                        if (GameCanvas.gameType == 2) {
                            // In gameType 2 a goal only holds for 72 and resets the sides. Nothing
                            // is stored and the score does not change.
                            GameEngine.stateTimer = 72;
                            setSides(0, false);
                            break;
                        }
                        GameEngine.flashTimer = 18;
                        recordGoal: {
                            int scoringSide;
                            // Bit 4 credits side 1 and bit 8 credits side 0.
                            if ((GameEngine.gameFlags & 4) != 0) {
                                scoringSide = 1;
                            } else {
                                if ((GameEngine.gameFlags & 8) == 0) {
                                    break recordGoal;
                                }
                                scoringSide = 0;
                            }
                            // Goals are stored in order, with one slot per goal so far. The arrays
                            // grow by 5, and goalInfo holds two bytes per slot.
                            final int slot = GameEngine.scoreBoard[0] + GameEngine.scoreBoard[1];
                            final int length = GameEngine.goalScorers.length;
                            // goalInfo gets (length + 5) << 1 bytes, because + binds before <<.
                            // With 5 slots full, the sixth goal grows goalScorers to 10 entries
                            // and goalInfo to 20 bytes.
                            if (slot >= length) {
                                final UnitSprite[] oldScorers = GameEngine.goalScorers;
                                final byte[] oldInfo = GameEngine.goalInfo;
                                GameEngine.goalScorers = new UnitSprite[length + 5];
                                GameEngine.goalInfo = new byte[length + 5 << 1];
                                System.arraycopy(oldScorers, 0, GameEngine.goalScorers, 0, length);
                                System.arraycopy(oldInfo, 0, GameEngine.goalInfo, 0, length << 1);
                            }
                            // The unit holding the ball at the goal is credited; with no
                            // possessor, lastToucher is credited.
                            if (GameEngine.possessor != null) {
                                GameEngine.goalScorers[slot] = GameEngine.possessor;
                            } else {
                                GameEngine.goalScorers[slot] = GameEngine.lastToucher;
                            }
                            // time is capped at timeLimit, so a goal in added time shows the
                            // period's last minute, marked with the 0x80 flag.
                            int time;
                            if (GameEngine.elapsedTicks < GameEngine.timeLimit) {
                                time = GameEngine.elapsedTicks;
                            } else {
                                time = GameEngine.timeLimit;
                            }
                            // With timeLimit scaled by ticksPerSecond, 1080 ticks make one minute, and
                            // later periods add 90. For example, elapsedTicks 540 with ticksPerSecond 10 gives
                            // minute 5, shown as 6.
                            int minute = time * GameEngine.ticksPerSecond / 1080;
                            if (GameEngine.phase > 1) {
                                minute += 90;
                            }
                            // 0x80 表示补时进球
                            if (GameEngine.elapsedTicks < GameEngine.timeLimit) {
                                minute++;
                            } else {
                                minute |= 0x80;
                            }
                            // goalInfo holds the minute byte followed by the scoring side. An
                            // added-time minute of 45 is stored as 45 | 0x80 = 173, which wraps to
                            // -83 as a byte; readers mask with 0x7f as below.
                            GameEngine.goalInfo[slot << 1] = (byte) minute;
                            GameEngine.goalInfo[(slot << 1) + 1] = (byte) scoringSide;
                            if (GameCanvas.gameType == 4) {
                                GameEngine.statusText = GameEngine.goalScorers[slot].name;
                            } else {
                                // statusText reads the name, the minute and an apostrophe, for
                                // example a name followed by " 6 '". " +" is appended for added
                                // time, and minute & 0x7f strips the added-time flag from the
                                // number.
                                GameEngine.statusText = new StringBuffer().append(GameEngine.goalScorers[slot].name).append(' ')
                                    .append(String.valueOf(minute & 0x7f)).append(" '").toString();
                                if ((minute & 0x80) != 0) {
                                    GameEngine.statusText = new StringBuffer().append(GameEngine.statusText).append(" +").toString();
                                }
                            }
                            // A credited unit from the other side marks an own goal, such as a
                            // side 1 unit credited when side 0 scores. stringTable[136] is then
                            // appended in parentheses.
                            if (scoringSide != GameEngine.goalScorers[slot].side) {
                                GameEngine.statusText = new StringBuffer().append(GameEngine.statusText).append(" (")
                                    .append(GameCanvas.stringTable[136]).append(')').toString();
                            }
                            GameEngine.scoreBoard[scoringSide]++;
                            // counterTable 6 and 7 hold the best scores, and 3 and 4 are updated
                            // only when 6 or 7 rise.
                            if (GameEngine.counterTable[scoringSide + 6] < GameEngine.scoreBoard[scoringSide]) {
                                GameEngine.counterTable[scoringSide + 6] = GameEngine.scoreBoard[scoringSide];
                                if (GameEngine.counterTable[scoringSide + 3] < GameEngine.scoreBoard[scoringSide]) {
                                    GameEngine.counterTable[scoringSide + 3] = GameEngine.scoreBoard[scoringSide];
                                }
                            }
                            // The conceding team becomes ownSide, so it kicks off next.
                            setSides(scoringSide, true);
                            GameEngine.selectPlayer(GameEngine.goalScorers[slot]);
                            GameCanvas.dirtyFlags |= 0x40;
                        }
                        // A count of 162 drives the goal sequence in state 3's update. After 27
                        // steps, at 135, the camera follows leadUnit.
                        GameEngine.stateTimer = 162;
                        AppMain.stopMusic();
                        AppMain.playSound(9, false);
                        GameEngine.setupSetPiece();
                        break;
                    }
                    // A foul stoppage (0x200 or 0x400) raises counterTable[12 + side], the count
                    // recordFoul compares with roundLimit.
                    if (0 != (GameEngine.gameFlags & 0x600)) {
                        AppMain.playSound(4, false);
                        GameCanvas.startBanner(GameCanvas.stringTable[113], 0);
                        GameEngine.stateTimer = 72;
                        GameEngine.counterTable[12 + GameEngine.incidentUnit.side]++;
                    } else if (GameCanvas.gameType != 4 && GameEngine.elapsedTicks >= GameEngine.timeLimit) {
                        // The ends of phases 1 and 3 get sound 6 and banner 97. Other period ends
                        // get sound 5 and banner 138.
                        if (GameEngine.phase != 3 && GameEngine.phase != 1) {
                            AppMain.playSound(5, false);
                            GameCanvas.startBanner(GameCanvas.stringTable[138], 0);
                        } else {
                            AppMain.playSound(6, false);
                            GameCanvas.startBanner(GameCanvas.stringTable[97], 0);
                        }
                        GameEngine.stateTimer = 81;
                    } else if (GameCanvas.gameType == 4 && GameEngine.challengeTicks > 5400) {
                        // The gameType 4 challenge ends once challengeTicks passes 5400.
                        GameCanvas.startBanner(GameCanvas.stringTable[11], 0);
                        GameEngine.stateTimer = 81;
                    } else if (0 != (GameEngine.gameFlags & 0x100)) {
                        AppMain.playSound(4, false);
                        GameCanvas.startBanner(GameCanvas.stringTable[238], 0);
                        GameEngine.stateTimer = 72;
                        // counterTable[15 + side] counts offsides per side.
                        GameEngine.counterTable[15 + GameEngine.offsideUnit.side]++;
                    } else if (0 != (GameEngine.gameFlags & 3)) {
                        // For throw-ins the incident is charged to lastToucher, or to slot 11 in
                        // gameType 2. State 3's update then gives the throw to the team opposite
                        // that unit.
                        if (GameCanvas.gameType == 2) {
                            GameEngine.incidentUnit = GameEngine.unitSlots[11];
                            GameEngine.stateTimer = 72;
                        } else {
                            GameEngine.incidentUnit = GameEngine.lastToucher;
                            GameEngine.stateTimer = 72;
                        }
                        AppMain.playSound(4, false);
                        GameCanvas.startBanner(GameCanvas.stringTable[294], 0);
                    } else if (0 != (GameEngine.gameFlags & 0x30)) {
                        if (GameCanvas.gameType == 2) {
                            GameEngine.incidentUnit = GameEngine.unitSlots[11];
                            GameEngine.stateTimer = 72;
                        } else {
                            GameEngine.incidentUnit = GameEngine.lastToucher;
                            GameEngine.stateTimer = 72;
                        }
                        AppMain.playSound(4, false);
                        // The banner matches the restart chosen later. Bit 0x10 with a side 0
                        // toucher, or 0x20 with a side 1 toucher, becomes a corner (state 6) and
                        // shows stringTable[75]. The other two cases become a goal kick (state 7)
                        // and show 134.
                        if ((0 != (GameEngine.gameFlags & 0x10)) ^ (0 != GameEngine.incidentUnit.side)) {
                            GameCanvas.startBanner(GameCanvas.stringTable[75], 0);
                        } else {
                            GameCanvas.startBanner(GameCanvas.stringTable[134], 0);
                        }
                    }
                    UnitSprite.speedCap = 33;
                    break;
                }
                case 4:
                    GameEngine.timerRunning = false;
                    GameEngine.followedUnit = GameEngine.incidentUnit;
                    GameEngine.incidentUnit.behaviourMask = -1;
                    GameEngine.incidentUnit.velX = 0;
                    GameEngine.incidentUnit.velY = 0;
                    // The unit is placed 256 beyond the restart point, away from x 0. restartX
                    // 5000 gives 5256, and restartX 0 gives -256.
                    if (GameEngine.restartX > 0) {
                        GameEngine.incidentUnit.posX = GameEngine.restartX + 256;
                    } else {
                        GameEngine.incidentUnit.posX = GameEngine.restartX - 256;
                    }
                    GameEngine.incidentUnit.posY = GameEngine.restartY;
                    GameEngine.incidentUnit.requestAction(29, true);
                    Steering.setBallDistance(1280, 0);
                    Steering.setBallDistance(1280, 1);
                    UnitSprite.sideBehaviourFlags[0] = 98;
                    UnitSprite.sideBehaviourFlags[1] = 98;
                    UnitSprite.speedCap = 33;
                    GameEngine.selectPlayer(GameEngine.incidentUnit);
                    GameEngine.setBannerColor();
                    GameEngine.stateTimer = 72;
                    break;
                case 5:
                    GameEngine.stateTimer = 54;
                    if (GameEngine.phase == 4) {
                        // In period 4, scoreBoard 4 and 5 count the kicks left. The low byte of scoreBoard
                        // 2 and 3 counts goals, and two bits per round above bit 8 record a score
                        // (1) or miss (2).
                        GameEngine.scoreBoard[4 + GameEngine.ownSide]--;
                        if ((GameEngine.gameFlags & 0xc) != 0) {
                            GameEngine.scoreBoard[2 + GameEngine.ownSide]++;
                            GameEngine.scoreBoard[2 + GameEngine.ownSide] += 1 << 8 + (GameEngine.shootoutRound << 1);
                        } else {
                            GameEngine.scoreBoard[2 + GameEngine.ownSide] += 2 << 8 + (GameEngine.shootoutRound << 1);
                        }
                        // Phase 4 ends as soon as one side cannot be caught. With side 0 on 3
                        // goals and side 1 on 1 goal with one kick left, 3 > 1 + 1, so the low two
                        // bits are cleared and side 0 wins.
                        if ((GameEngine.scoreBoard[2] & 0xff) > (GameEngine.scoreBoard[3] & 0xff) + GameEngine.scoreBoard[5]) {
                            GameEngine.frameCounter &= 0xc;
                        } else if ((GameEngine.scoreBoard[2] & 0xff) + GameEngine.scoreBoard[4] < (GameEngine.scoreBoard[3] & 0xff)) {
                            GameEngine.frameCounter = GameEngine.frameCounter & 0xc | 1;
                        }
                    } else {
                        if ((GameEngine.gameFlags & 0xc) != 0) {
                            GameEngine.scoreBoard[4 + GameEngine.ownSide]++;
                            // In later shootout periods, scoreBoard 4 and 5 count goals, and bits
                            // 0x40000 and 0x80000 hold the current round's result. After both
                            // sides have kicked, any difference decides it.
                            GameEngine.scoreBoard[2 + GameEngine.ownSide] |= 0x40000;
                        } else {
                            // These bits continue phase 4's per-round scheme at round 5. 1 << 8 +
                            // (5 << 1) is 0x40000, so sudden death reuses the slot after the five
                            // regular rounds, and state 5's update clears it for each new round.
                            GameEngine.scoreBoard[2 + GameEngine.ownSide] |= 0x80000;
                        }
                        // Sudden death is only decided after ownSide 1, the second kicker of each
                        // round, has kicked.
                        if (GameEngine.ownSide == 1 && GameEngine.scoreBoard[4] != GameEngine.scoreBoard[5]) {
                            if (GameEngine.scoreBoard[4] > GameEngine.scoreBoard[5]) {
                                GameEngine.frameCounter &= 0xc;
                            } else {
                                GameEngine.frameCounter = GameEngine.frameCounter & 0xc | 1;
                            }
                        }
                    }
                    // The 2 bit of frameCounter means the shootout is still open; once it is
                    // cleared, the match ends.
                    if (GameCanvas.gameType != 5 && (GameEngine.frameCounter & 2) == 0) {
                        GameEngine.nextState = 16;
                        break;
                    }
                    // While the shootout stays open, the next taker from pickPenaltyTaker gets
                    // action 37 during the pause.
                    GameEngine.pickPenaltyTaker().requestAction(37, true);
                    GameEngine.showPlayerMarker = true;
                    GameEngine.showPassTargetMarker = false;
                    break;
                case 6:
                    setupCornerKick();
                    break;
                case 7:
                    setupGoalKick();
                    break;
                case 8: {
                    GameEngine.possessionSide = GameEngine.ownSide;
                    // The side line runs through x formationLines[ownSide][0] for both sides. It
                    // goes from y 8704 to -8704 for ownSide 0 and the other way round for ownSide
                    // 1.
                    final int lineX = GameEngine.formationLines[GameEngine.ownSide][0];
                    if (GameEngine.ownSide == 0) {
                        Steering.setSideLine(lineX, 8704, lineX, -8704, 0);
                        Steering.setSideLine(lineX, 8704, lineX, -8704, 1);
                    } else {
                        Steering.setSideLine(lineX, -8704, lineX, 8704, 0);
                        Steering.setSideLine(lineX, -8704, lineX, 8704, 1);
                    }
                    UnitSprite.sideBehaviourFlags[0] = 82;
                    UnitSprite.sideBehaviourFlags[1] = 82;
                    GameEngine.showPlayerMarker = true;
                    GameEngine.showPassTargetMarker = true;
                    break;
                }
                case 9: {
                    // Bit 2 marks the touchline at negative y. The ball then goes to (restartX,
                    // -8864) with the line at y -8448; otherwise the ball goes to y 9120 with the
                    // line at 8192. State 9's exit undoes lockMarkingRange.
                    if ((GameEngine.gameFlags & 2) != 0) {
                        Focus.setFocus(GameEngine.restartX, -8864, 512, true);
                        Steering.setSideLine(-13440, -8448, 13440, -8448, GameEngine.ownSide);
                        GameEngine.lockMarkingRange(GameEngine.restartX - 3360, -4352);
                    } else {
                        Focus.setFocus(GameEngine.restartX, 9120, 512, true);
                        Steering.setSideLine(13440, 8192, -13440, 8192, GameEngine.ownSide);
                        GameEngine.lockMarkingRange(GameEngine.restartX - 3360, 8704);
                    }
                    Steering.setBallDistance(2432, GameEngine.otherSide);
                    UnitSprite.sideBehaviourFlags[GameEngine.otherSide] = 98;
                    Steering.setBallDistance(1792, GameEngine.ownSide);
                    UnitSprite.sideBehaviourFlags[GameEngine.ownSide] = 114;
                    UnitSprite.speedCap = 58;
                    if (GameEngine.ownSide == 0) {
                        // For ownSide 0, the three nearest mask 193 units share the throw-in. [0]
                        // gets action 5; [1] becomes the controlled unit with placeAt(768, 1280);
                        // [2] gets placeAt(-768, 3840). Up to two opponents are then placed one
                        // unit further, at 1281 and 3841.
                        UnitSprite[] throwers;
                        (throwers = GameEngine.findNearestUnits(GameEngine.ownSide, 3, 193, false, true))[0].requestAction(5, true);
                        GameEngine.selectPlayer(throwers[1]);
                        GameEngine.controlledUnit.placeAt(768, 1280);
                        GameEngine.controlledUnit.requestAction(6, true);
                        throwers[2].placeAt(-768, 3840);
                        throwers[2].requestAction(26, true);
                        UnitSprite[] markers;
                        if ((markers = GameEngine.findNearestUnits(GameEngine.otherSide, 2, 193, false, false))[0] != null) {
                            markers[0].placeAt(768, 1281);
                        }
                        if (markers[1] != null) {
                            markers[1].placeAt(-768, 3841);
                        }
                    } else {
                        // For ownSide 1, the three roles use actions 25, 27 and 26 instead. The
                        // controlled unit is the nearest otherSide unit, placed with placeAt(0,
                        // 2432).
                        UnitSprite[] throwers;
                        (throwers = GameEngine.findNearestUnits(GameEngine.ownSide, 3, 193, false, true))[0].requestAction(25, true);
                        throwers[1].placeAt(768, 1280);
                        throwers[1].requestAction(27, true);
                        throwers[2].placeAt(-768, 3840);
                        throwers[2].requestAction(26, true);
                        GameEngine.selectPlayer(GameEngine.findNearestUnit(GameEngine.otherSide, 193, false, true));
                        GameEngine.controlledUnit.placeAt(0, 2432);
                        GameEngine.controlledUnit.requestAction(6, true);
                    }
                    AppMain.playSound(4, false);
                    GameEngine.showPlayerMarker = true;
                    GameEngine.showPassTargetMarker = false;
                    break;
                }
                case 10:
                    setupFreeKick();
                    break;
                case 11:
                    setupDrill();
                    break;
                case 12:
                    // The drill shot is in play. Entry matches state 2, plus behaviourMask -1 on
                    // the taker, which state 13's exit sets back to 0.
                    GameEngine.gameFlags = 0;
                    GameEngine.incidentUnit = null;
                    UnitSprite.sideBehaviourFlags[0] = 66;
                    UnitSprite.sideBehaviourFlags[1] = 66;
                    UnitSprite.speedCap = GameEngine.topSpeeds[0];
                    resetOffside();
                    GameEngine.showPlayerMarker = true;
                    GameEngine.showPassTargetMarker = true;
                    GameEngine.freeKickTaker.behaviourMask = -1;
                    break;
                case 13:
                    GameEngine.stateTimer = 72;
                    break;
                case 14:
                    setupPenalty();
                    break;
                case 15:
                    setupShootoutKick();
                    break;
                case 16:
                    // gameType 5 shows the banner and goes straight to step 7 with bit 2 set.
                    if (GameCanvas.gameType == 5) {
                        GameEngine.showBanner();
                        GameEngine.stateTimer = 72;
                        GameEngine.subState = 7;
                        GameEngine.frameCounter |= 2;
                        break;
                    }
                    // Bit 2 set, as state 3 leaves it when scores are level, skips the
                    // celebration: a hold of 18, then step 7.
                    if ((GameEngine.frameCounter & 2) != 0) {
                        AppMain.playSound(9, true);
                        GameEngine.stateTimer = 18;
                        GameEngine.subState = 7;
                        break;
                    }
                    AppMain.playSound(9, true);
                    GameEngine.setupSetPiece();
                    GameEngine.followedUnit = UnitSprite.leadUnit;
                    GameEngine.focusOffsetX = 71;
                    // Both low bits clear means side 0 won, so step 0 follows leadUnit to the
                    // rally point. Other results use step 2 outside phases 4 and 5, and step 1
                    // after a shootout.
                    if ((GameEngine.frameCounter & 3) == 0) {
                        GameEngine.subState = 0;
                        GameCanvas.openResource("/u");
                        GameCanvas.closeResource();
                    } else if (GameEngine.phase != 4 && GameEngine.phase != 5) {
                        GameEngine.subState = 2;
                    } else {
                        GameEngine.subState = 1;
                    }
                    GameEngine.frameCounter &= 3;
                    GameEngine.showPlayerMarker = false;
                    GameEngine.showPassTargetMarker = false;
                    break;
                default:
                    break;
            }
        }
        // 当前状态的逐帧更新
        update: switch (GameEngine.currentState) {
            // Every exit from an inner switch by break, and every break update, lands on the
            // subState++ at the end of this method. A return skips it.
            case 0:
                updateIntro();
                return;
            case 1:
                return;
            case 2:
                checkStoppage();
                return;
            // While the timer runs down, a goal drives the replay cues at frames 135, 108 and 90.
            // Otherwise, from frame 45 on and on the restart frame once the clock has run out, the
            // end of the deciding period is checked.
            case 3: {
                // countdown keeps the value from before the decrement. The restart decisions below
                // run only on a call where the counter was already 0, and Math.max keeps it at 0
                // while time is up.
                int countdown = GameEngine.stateTimer;
                if (countdown != 0 || GameEngine.elapsedTicks >= GameEngine.timeLimit) {
                    GameEngine.stateTimer = Math.max(countdown - 1, 0);
                    if ((GameEngine.gameFlags & 0xc) != 0 && GameCanvas.gameType != 2) {
                        if (GameEngine.stateTimer == 135) {
                            GameEngine.followedUnit = UnitSprite.leadUnit;
                        } else if (GameEngine.stateTimer == 108) {
                            GameCanvas.startBanner(null, 1);
                            GameEngine.frameCounter = GameEngine.frameCounter & 3 | 4;
                            GameEngine.showPlayerMarker = false;
                            GameEngine.showPassTargetMarker = false;
                        } else if (GameEngine.stateTimer == 90) {
                            GameEngine.showBanner();
                        }
                        // A key press cuts a goal sequence short to 2 and zeroes fadeStep.
                        if (GameEngine.stateTimer > 2 && (GameCanvas.inputHistory[4] & 0x20) != 0) {
                            GameEngine.stateTimer = 2;
                            GameEngine.fadeStep = 0;
                        }
                    } else if ((GameEngine.gameFlags & 0x600) == 0 && GameEngine.elapsedTicks >= GameEngine.timeLimit
                        && (GameEngine.phase == 3 && GameEngine.scoreBoard[0] != GameEngine.scoreBoard[1]
                            || GameEngine.phase == 1 && (GameEngine.scoreBoard[0] != GameEngine.scoreBoard[1] || GameCanvas.flagsData[4] == 1))
                        && GameEngine.stateTimer <= 45) {
                        // 比赛分出胜负
                        if (GameEngine.scoreBoard[0] > GameEngine.scoreBoard[1]) {
                            // The match ends here, at 45 or less, only when no foul restart is
                            // pending and time is up. That requires phase 3 with different scores,
                            // or phase 1 with different scores or flagsData[4] equal to 1. Level
                            // scores set bit 2 instead of a winner.
                            GameEngine.frameCounter &= 0xc;
                        } else if (GameEngine.scoreBoard[0] < GameEngine.scoreBoard[1]) {
                            GameEngine.frameCounter = GameEngine.frameCounter & 0xc | 1;
                        } else {
                            GameEngine.frameCounter |= 2;
                        }
                        GameEngine.nextState = 16;
                        return;
                    }
                    // cameraState 8 is set at 2, as in the other timed hand-overs of states 4, 5
                    // and 13 and the intro.
                    if (GameEngine.stateTimer == 2) {
                        GameEngine.cameraState = 8;
                    }
                    if (countdown != 0) {
                        return;
                    }
                }
                // From here the restart is chosen in a fixed order: challenge timeout, goal, card,
                // penalty, free kick, end of period, offside, throw-in, goal line, and finally
                // open play.
                if (GameCanvas.gameType == 4 && GameEngine.challengeTicks > 5400) {
                    GameStateDisplay.setNextState(68);
                    return;
                }
                if ((GameEngine.gameFlags & 0xc) != 0) {
                    AppMain.stopMusic();
                    // In gameType 4, a goal with bit 8, credited to side 0, ends the challenge.
                    // Other goals lead to a kickoff, with kit flags updated outside gameType 2.
                    if (GameCanvas.gameType == 4 && (GameEngine.gameFlags & 8) != 0) {
                        GameStateDisplay.setNextState(68);
                        return;
                    }
                    if (GameCanvas.gameType != 2) {
                        GameEngine.updateKitFlags(true);
                    }
                    GameEngine.nextState = 1;
                    return;
                }
                // Card bits outrank penalty and free kick. State 4's update later sends play to
                // state 14 or 10 using the same bits.
                if ((GameEngine.gameFlags & 0x1800) != 0) {
                    GameEngine.nextState = 4;
                    return;
                }
                // setSides with invert gives the restart to the team opposite the offender.
                if ((GameEngine.gameFlags & 0x200) != 0) {
                    setSides(GameEngine.incidentUnit.side, true);
                    GameEngine.nextState = 14;
                    return;
                }
                if ((GameEngine.gameFlags & 0x400) != 0) {
                    setSides(GameEngine.incidentUnit.side, true);
                    GameEngine.nextState = 10;
                    return;
                }
                if (GameCanvas.gameType != 4 && GameEngine.elapsedTicks >= GameEngine.timeLimit) {
                    GameEngine.timerRunning = false;
                    GameEngine.holdTimer = 0;
                    GameEngine.holdCount = 0;
                    // With ticksPerSecond 10, phase 0's case gives the next period a limit of
                    // 97200 / 10 = 9720, shown as minute 90 under the 1080-per-minute rule. Phase
                    // 1's case restarts the clock at 0 with 1620 (15 minutes, shown as 105). Phase
                    // 2's case runs on to 3240 (30 minutes, shown as 120).
                    switch (GameEngine.phase) {
                        case 0:
                            GameEngine.elapsedTicks = GameEngine.timeLimit;
                            // Each period stores its end as game seconds divided by ticksPerSecond.
                            // Extra-time periods start the clock at the previous end.
                            GameEngine.timeLimit = 97200 / GameEngine.ticksPerSecond;
                            GameCanvas.scratch = 138;
                            GameCanvas.spareValue = 283;
                            break;
                        case 1:
                            GameEngine.elapsedTicks = 0;
                            GameEngine.timeLimit = 16200 / GameEngine.ticksPerSecond;
                            GameCanvas.scratch = 224;
                            GameCanvas.spareValue = 281;
                            break;
                        case 2:
                            GameEngine.elapsedTicks = GameEngine.timeLimit;
                            GameEngine.timeLimit = 32400 / GameEngine.ticksPerSecond;
                            GameCanvas.scratch = 138;
                            GameCanvas.spareValue = 283;
                            break;
                        // After phase 3 the shootout starts in phase 4, with side 0 kicking first
                        // in state 15.
                        case 3:
                            GameEngine.phase++;
                            setSides(0, false);
                            GameEngine.nextState = 15;
                            GameCanvas.scratch = 224;
                            GameCanvas.spareValue = 282;
                            GameStateDisplay.setNextState(44);
                            return;
                        default:
                            break;
                    }
                    GameEngine.phase++;
                    // Setting initialSide bit 2 makes the next kickoff change ends.
                    GameEngine.initialSide |= 2;
                    GameEngine.nextState = 1;
                    GameStateDisplay.setNextState(44);
                    return;
                }
                // An offside becomes a free kick for the other team. offsideUnit is cleared so
                // markOffsideTeammates can mark again.
                if ((GameEngine.gameFlags & 0x100) != 0) {
                    setSides(GameEngine.offsideUnit.side, true);
                    GameEngine.nextState = 10;
                    GameEngine.offsideUnit.offsideFlags = 0;
                    GameEngine.offsideUnit = null;
                    return;
                }
                if ((GameEngine.gameFlags & 3) != 0) {
                    setSides(GameEngine.incidentUnit.side, true);
                    GameEngine.nextState = 9;
                    return;
                }
                // Over the 0x10 line, a last touch by side 1 gives side 0 a goal kick, and one by
                // side 0 gives side 1 a corner. The 0x20 line below maps the other way round.
                if ((GameEngine.gameFlags & 0x10) != 0) {
                    if (GameEngine.incidentUnit.side != 0) {
                        setSides(0, false);
                        GameEngine.nextState = 7;
                        return;
                    }
                    setSides(1, false);
                    GameEngine.nextState = 6;
                    return;
                }
                if ((GameEngine.gameFlags & 0x20) != 0) {
                    if (GameEngine.incidentUnit.side == 0) {
                        setSides(1, false);
                        GameEngine.nextState = 7;
                        return;
                    }
                    setSides(0, false);
                    GameEngine.nextState = 6;
                    return;
                }
                GameEngine.nextState = 2;
                return;
            }
            case 4:
                // The ball is held at the restart point on each update while the card is shown.
                Focus.setFocus(GameEngine.restartX, GameEngine.restartY, 36, true);
                if (GameEngine.stateTimer == 0) {
                    setSides(GameEngine.incidentUnit.side, true);
                    if ((GameEngine.gameFlags & 0x200) != 0) {
                        GameEngine.nextState = 14;
                        return;
                    }
                    if ((GameEngine.gameFlags & 0x400) != 0) {
                        GameEngine.nextState = 10;
                        return;
                    }
                    GameEngine.nextState = 2;
                    return;
                }
                if (--GameEngine.stateTimer == 2) {
                    GameEngine.cameraState = 8;
                }
                return;
            case 5:
                if (GameEngine.stateTimer != 0) {
                    if (--GameEngine.stateTimer == 2 && (GameEngine.frameCounter & 2) != 0) {
                        GameEngine.cameraState = 8;
                    }
                    return;
                }
                // Bit 2 clear means the shootout is decided. The taker gets action 29 and the
                // match moves to its end.
                if ((GameEngine.frameCounter & 2) == 0) {
                    GameEngine.pickPenaltyTaker().requestAction(29, true);
                    GameEngine.nextState = 16;
                    return;
                }
                // Kickers alternate. When ownSide turns back to 0, both sides have kicked and the
                // round ends. In phase 5 the sudden-death result bits are cleared for the new
                // round; in phase 4 the fifth round moves on to phase 5.
                setSides(GameEngine.ownSide, true);
                if (GameEngine.ownSide == 0) {
                    GameEngine.shootoutRound++;
                    if (GameEngine.phase == 5) {
                        GameEngine.scoreBoard[2] &= ~0xc0000;
                        GameEngine.scoreBoard[3] &= ~0xc0000;
                    } else if (GameEngine.shootoutRound == 5) {
                        GameEngine.phase++;
                    }
                }
                GameEngine.nextState = 15;
                return;
            case 6:
                switch (GameEngine.subState) {
                    case 0:
                        // Step 0 counts down the 27 set by setupCornerKick, with a sound at 9
                        // outside gameType 2.
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            if (GameCanvas.gameType != 2 && GameEngine.stateTimer == 9) {
                                AppMain.playSound(9, false);
                                return;
                            }
                            break;
                        }
                        // For ownSide 0, the camera target and goalViewPoint are swapped. The
                        // camera heads to the goal view while the set-piece point waits in
                        // goalViewPoint for step 1. For ownSide 1 the preview is skipped and step
                        // 3 follows.
                        if (GameEngine.ownSide == 0) {
                            final int swapX = GameEngine.goalViewPoint[0];
                            GameEngine.goalViewPoint[0] = GameEngine.cameraOverride[0];
                            GameEngine.cameraOverride[0] = swapX;
                            final int swapY = GameEngine.goalViewPoint[1];
                            GameEngine.goalViewPoint[1] = GameEngine.cameraOverride[1];
                            GameEngine.cameraOverride[1] = swapY;
                            GameEngine.focusOffsetY = 213;
                            GameEngine.stateTimer = 45;
                            break update;
                        }
                        GameEngine.subState = 3;
                        return;
                    case 1:
                        // Step 1 counts its 45 only while the camera is within 113 on both axes.
                        // Any key other than bit 0x40 ends it at once. The camera is then sent
                        // back to the saved set-piece point.
                        if (GameEngine.stateTimer != 0 && (GameCanvas.inputHistory[4] & ~0x40) == 0) {
                            if (MathUtil.absValue(GameEngine.cameraOverride[0] - GameEngine.cameraPanX) < 113
                                && MathUtil.absValue(GameEngine.cameraOverride[1] - GameEngine.cameraPanY) < 113) {
                                GameEngine.stateTimer--;
                                return;
                            }
                            break;
                        }
                        GameEngine.cameraOverride[0] = GameEngine.goalViewPoint[0];
                        GameEngine.cameraOverride[1] = GameEngine.goalViewPoint[1];
                        break update;
                    case 2:
                        // Step 2 waits for the camera to arrive back.
                        if (MathUtil.absValue(GameEngine.cameraOverride[0] - GameEngine.cameraPanX) < 113
                            && MathUtil.absValue(GameEngine.cameraOverride[1] - GameEngine.cameraPanY) < 113) {
                            break update;
                        }
                        break;
                    case 3:
                        // Play resumes once some unit has the ball. The override is dropped and
                        // the flags are cleared, as on entry to state 2.
                        if (GameEngine.possessor != null) {
                            GameEngine.cameraOverride = null;
                            GameEngine.focusOffsetY = 113;
                            UnitSprite.sideBehaviourFlags[0] = 66;
                            UnitSprite.sideBehaviourFlags[1] = 66;
                            GameEngine.gameFlags = 0;
                            GameEngine.incidentUnit = null;
                            if (GameCanvas.gameType != 2) {
                                GameEngine.recording = true;
                            }
                            GameEngine.subState++;
                            return;
                        }
                        break;
                    default:
                        // From step 4 on, checkStoppage runs each update. Play hands over to state
                        // 2 once the ball is inside x ±10624, or at x > 0 for ownSide 1, or at x <
                        // 0 for ownSide 0.
                        checkStoppage();
                        if (Focus.focusX < 10624 && Focus.focusX > -10624
                            || Focus.focusX > 0 && GameEngine.ownSide == 1
                            || Focus.focusX < 0 && GameEngine.ownSide == 0) {
                            GameEngine.nextState = 2;
                        }
                        break;
                }
                return;
            case 7:
                // The goal kick counts as taken as soon as the ball has any x velocity.
                if (Focus.velocityX != 0) {
                    GameEngine.nextState = 2;
                }
                return;
            case 8:
                GameEngine.autoSelectPlayer();
                return;
            case 9:
                // The throw is over when the ball is back inside y ±8704 or its height is 36 or
                // lower.
                if (Focus.focusY < 8704 && Focus.focusY > -8704 || Focus.focusZ <= 36) {
                    GameEngine.nextState = 2;
                }
                return;
            case 10:
                switch (GameEngine.subState) {
                    case 0:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            // This works as in state 6, but the sound is also left out in the
                            // drill.
                            if (GameCanvas.gameType != 2 && GameCanvas.gameType != 3 && GameEngine.stateTimer == 9) {
                                AppMain.playSound(9, false);
                                return;
                            }
                            break;
                        }
                        if (GameEngine.ownSide == 0) {
                            final int swapX = GameEngine.goalViewPoint[0];
                            GameEngine.goalViewPoint[0] = GameEngine.cameraOverride[0];
                            GameEngine.cameraOverride[0] = swapX;
                            final int swapY = GameEngine.goalViewPoint[1];
                            GameEngine.goalViewPoint[1] = GameEngine.cameraOverride[1];
                            GameEngine.cameraOverride[1] = swapY;
                            GameEngine.focusOffsetY = 213;
                            GameEngine.stateTimer = 45;
                            break update;
                        }
                        GameEngine.subState = 3;
                        return;
                    case 1:
                        if (GameEngine.stateTimer != 0 && (GameCanvas.inputHistory[4] & ~0x40) == 0) {
                            if (MathUtil.absValue(GameEngine.cameraOverride[0] - GameEngine.cameraPanX) < 113
                                && MathUtil.absValue(GameEngine.cameraOverride[1] - GameEngine.cameraPanY) < 113) {
                                GameEngine.stateTimer--;
                                return;
                            }
                            break;
                        }
                        GameEngine.cameraOverride[0] = GameEngine.goalViewPoint[0];
                        GameEngine.cameraOverride[1] = GameEngine.goalViewPoint[1];
                        break update;
                    case 2:
                        if (MathUtil.absValue(GameEngine.cameraOverride[0] - GameEngine.cameraPanX) < 113
                            && MathUtil.absValue(GameEngine.cameraOverride[1] - GameEngine.cameraPanY) < 113
                            && GameCanvas.bannerTimer == 0) {
                            // In the drill, startTick records when the preview ends, and the
                            // default step measures challengeTicks from that point.
                            if (GameCanvas.gameType == 3) {
                                GameEngine.startTick = GameEngine.elapsedTicks;
                            }
                            GameEngine.subState++;
                            return;
                        }
                        break;
                    default:
                        if (GameCanvas.gameType == 3) {
                            GameEngine.challengeTicks = GameEngine.elapsedTicks - GameEngine.startTick;
                        }
                        if (GameEngine.possessor != null) {
                            if (GameCanvas.gameType == 3) {
                                GameEngine.nextState = 12;
                                return;
                            }
                            GameEngine.nextState = 2;
                            return;
                        }
                        // While waiting for the kick, offside lines and flags keep updating.
                        computeOffsideLine(0);
                        computeOffsideLine(1);
                        updateOffsideFlags(0);
                        updateOffsideFlags(1);
                        break;
                }
                return;
            case 11:
                GameEngine.nextState = 10;
                return;
            case 12:
                GameEngine.challengeTicks = GameEngine.elapsedTicks - GameEngine.startTick;
                // A goal (0xc) ends the attempt at once.
                if ((Focus.outFlags & 0xc) != 0) {
                    GameEngine.gameFlags |= Focus.outFlags;
                    GameEngine.nextState = 13;
                    return;
                }
                // 球停下、出界或被其他单位触碰时本次练习结束
                if (Focus.velocityX == 0 && Focus.velocityY == 0 && Focus.velocityZ == 0 || Focus.outFlags != 0
                    || GameEngine.possessor != null && GameEngine.possessor != GameEngine.freeKickTaker
                    || GameEngine.lastToucher != null && GameEngine.lastToucher != GameEngine.freeKickTaker
                    && GameEngine.lastToucher != GameEngine.unitSlots[11]) {
                    // Bit 0x4000 marks an attempt that ended without a goal. Touches by the taker
                    // or by slot 11 do not end it.
                    GameEngine.gameFlags |= Focus.outFlags | 0x4000;
                    GameEngine.nextState = 13;
                }
                return;
            case 13:
                GameEngine.stateTimer--;
                if ((GameEngine.gameFlags & 0xc) == 0 && GameEngine.stateTimer == 2) {
                    GameEngine.cameraState = 8;
                }
                // When the count ends, a goal calls setNextState(67) and a miss adds to
                // attemptCount. Either way, state 11 starts the next attempt, and state 13's exit
                // moves to the next drill after a goal.
                if (GameEngine.stateTimer <= 0) {
                    if ((GameEngine.gameFlags & 0xc) != 0) {
                        GameStateDisplay.setNextState(67);
                    } else {
                        GameEngine.attemptCount++;
                    }
                    GameEngine.nextState = 11;
                }
                return;
            case 14:
                if (Focus.velocityX != 0) {
                    // The penalty counts as taken once the ball moves; until then the offside
                    // state is kept current.
                    GameEngine.cameraOverride = null;
                    GameEngine.nextState = 2;
                    return;
                }
                computeOffsideLine(0);
                computeOffsideLine(1);
                updateOffsideFlags(0);
                updateOffsideFlags(1);
                return;
            case 15:
                if (Focus.velocityX != 0) {
                    // Once the ball moves, the camera points at (±12416, 0), on the side ownSide
                    // is kicking toward.
                    GameEngine.cameraOverride[1] = 0;
                    if (GameEngine.ownSide == 0) {
                        GameEngine.cameraOverride[0] = 12416;
                    } else {
                        GameEngine.cameraOverride[0] = -12416;
                    }
                }
                // The kick ends when the ball goes out, or when it has been touched and its speed
                // drops under 28. The merged out bits then decide the result in state 5.
                if (Focus.outFlags != 0 || GameEngine.lastToucher != null && MathUtil.distance(Focus.velocityX, Focus.velocityY) < 28) {
                    GameEngine.gameFlags |= Focus.outFlags;
                    GameEngine.nextState = 5;
                }
                return;
            case 16:
                // Any key before step 8 jumps to step 7 with the timer at 0, so the next update
                // leaves the match.
                if (GameEngine.subState <= 7 && (GameCanvas.inputHistory[4] & 0x20) != 0) {
                    GameEngine.stateTimer = 0;
                    GameEngine.subState = 7;
                }
                switch (GameEngine.subState) {
                    case 0:
                        // Step 0 follows leadUnit until it is within 768 of the rally point. The
                        // camera is then fixed 2810 above it in y, with a hold of 72.
                        if (MathUtil.distance(GameEngine.followedUnit.posX - UnitSprite.rallyX, GameEngine.followedUnit.posY - UnitSprite.rallyY) <= 768) {
                            (GameEngine.cameraOverride = new int[2])[0] = GameEngine.followedUnit.posX;
                            GameEngine.cameraOverride[1] = GameEngine.followedUnit.posY + 2810;
                            GameEngine.followedUnit = null;
                            GameEngine.stateTimer = 72;
                            GameEngine.subState = 7;
                            return;
                        }
                        return;
                    case 1:
                        if (MathUtil.distance(GameEngine.followedUnit.posX - GameEngine.cameraPanX, GameEngine.followedUnit.posY - GameEngine.cameraPanY) <= 768) {
                            GameEngine.stateTimer = 36;
                            GameEngine.subState = 7;
                            return;
                        }
                        return;
                    case 2:
                    case 4:
                    case 6:
                        // Steps 2, 4 and 6 wait for the camera to reach the followed unit. They
                        // then set a hold of 18, counted in the next odd step.
                        if (MathUtil.distance(GameEngine.followedUnit.posX - GameEngine.cameraPanX, GameEngine.followedUnit.posY - GameEngine.cameraPanY) <= 768) {
                            GameEngine.stateTimer = 18;
                            break;
                        }
                        return;
                    case 3:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            return;
                        }
                        // Step 3 switches to the nearest side 0 unit, using the followed unit's
                        // status as the mask. Step 5 switches to the nearest mask 254 unit.
                        GameEngine.followedUnit = GameEngine.findNearestUnit(0, GameEngine.followedUnit.status, true, true);
                        break;
                    case 5:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            return;
                        }
                        GameEngine.followedUnit = GameEngine.findNearestUnit(0, 254, true, true);
                        break;
                    case 7:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            return;
                        }
                        // Step 7 leaves the match: display state 48 in gameType 5 and 45
                        // otherwise. subState then reaches 8, where the default case does nothing
                        // more.
                        AppMain.stopMusic();
                        if (GameCanvas.gameType == 5) {
                            GameStateDisplay.setNextState(48);
                            break;
                        }
                        GameStateDisplay.setNextState(45);
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        // This is the shared advance for every step that breaks out of its inner switch or uses
        // break update.
        GameEngine.subState++;
    }
}
