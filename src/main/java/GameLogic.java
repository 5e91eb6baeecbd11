/**
 * 回合流程与状态机逻辑
 *
 * <p>负责状态机步进（updateStateMachine）、移动指令处理（startMove）、各类定位球与开球的布置等逻辑。
 */
public final class GameLogic {

    public static final void setSides(final int side, final boolean invert) {
        // XOR with invert hands the playerSide role to the opposite team: side 0 with invert true
        // gives playerSide 1.
        if ((side == 0) ^ invert) {
            GameEngine.playerSide = 0;
            GameEngine.opponentSide = 1;
            return;
        }
        GameEngine.playerSide = 1;
        GameEngine.opponentSide = 0;
    }

    public static final void flipLayout(final boolean flipped) {
        if (GameEngine.flipped != flipped) {
            GameEngine.flipped = flipped;

            // mirrorSigns is walked at odd indices 1, 3, 5, and so on, one per unit, so it must
            // hold at least 2 × units.length entries.
            int cnt = 1;
            int index = GameEngine.units.length;

            while (index-- > 0) {
                UnitSprite.mirrorSigns[cnt] = (byte) (-UnitSprite.mirrorSigns[cnt]);
                UnitSprite unit;
                // 只有门将需要翻转纵向偏移
                if (((unit = GameEngine.units[index]).roleFlags & 1) != 0) {
                    unit.offsetY = -unit.offsetY;
                }
                cnt += 2;
            }

            // The same formula turns the value back when flipped again, since -(a + (-(a + b))) =
            // b, so calling the method twice restores the table.
            UnitSprite.boundsTable[0][3] = -(UnitSprite.boundsTable[0][2] + UnitSprite.boundsTable[0][3]);
            UnitSprite.boundsTable[1][3] = -(UnitSprite.boundsTable[1][2] + UnitSprite.boundsTable[1][3]);
        }
        // The offset pair is set on every call, even when flipped did not change, so it always
        // matches the current flag.
        if (GameEngine.flipped) {
            UnitSprite.offsetA = 74760;
            UnitSprite.offsetB = 18692;
            return;
        }
        UnitSprite.offsetA = 18692;
        UnitSprite.offsetB = 74760;
    }

    private static void updateSideFlags(final int side) {
        int start;
        if (side == 0) {
            start = 0;
        } else {
            start = 11;
        }
        // Side 0 owns units 0 to 10 and side 1 owns units 11 to 21; the loop walks them from the
        // top down.
        int index = start + 11;

        while (index-- > start) {
            final UnitSprite unit = GameEngine.units[index];
            // 越过本方界限的单位打上标记
            if ((side == 1) ^ (unit.posX > GameEngine.sideLimits[side])) {
                unit.collisionFlags |= 1;
                continue;
            }
            unit.collisionFlags &= ~1;
        }
    }

    /**
     * 重置所有状态机/玩法临时数据
     */
    public static final void resetState() {
        // Default limits are the goal lines, ±13440, with level 32 for side 0 and 0 for side 1;
        // computeSideLimit falls back to the same values.
        GameEngine.sideLimits[0] = 13440;
        GameEngine.sideLimits[1] = -13440;
        GameEngine.sideLevels[0] = 32;
        GameEngine.sideLevels[1] = 0;
        int index = GameEngine.units.length;
        while (index-- > 0) {
            GameEngine.units[index].collisionFlags = 0;
        }
        GameEngine.pickedUnit = null;
    }

    /**
     * 根据对方队伍中倒数第二个有效单位的位置计算本方界限
     */
    private static void computeSideLimit(final int side) {
        // The limit for a side is measured from the other side's units, so side 0 scans units 11
        // to 21.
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
            final UnitSprite unit = GameEngine.units[index];
            // best starts at 0, so only units past the halfway line in the measured direction
            // count. count tallies how often a new extreme is found, not how many units are past
            // halfway.
            if (((side == 1) ^ (best < unit.posX)) && !unit.inactive) {
                best = unit.posX;
                front = unit;
                count++;
            }
        }
        // With two or fewer improvements, the limit falls back to the goal line instead of the
        // second-last unit.
        if (count <= 2) {
            if (side == 0) {
                GameEngine.sideLimits[0] = 13440;
                GameEngine.sideLevels[0] = 32;
                return;
            }
            GameEngine.sideLimits[1] = -13440;
            GameEngine.sideLevels[1] = 0;
            return;
        }

        // The second-furthest active unit is the furthest one other than front. Its start value of
        // 0 also caps the limit at halfway.
        int limit = 0;
        index = start + 11;
        while (index-- > start) {
            final UnitSprite unit;
            if ((unit = GameEngine.units[index]) != front && ((side == 1) ^ (limit < unit.posX)) && !unit.inactive) {
                limit = unit.posX;
            }
        }

        // 界限不能落后于球的位置
        if ((side == 1) ^ (limit < Focus.focusX)) {
            limit = Focus.focusX;
        }
        GameEngine.sideLimits[side] = limit;
        // 896 = 32 * 28
        GameEngine.sideLevels[side] = (limit + 14336) / 896;
    }

    /**
     * 标记与给定单位同队且已越过界限的其他单位
     */
    public static final void markSameLaneSprites(final UnitSprite unitSprite) {
        // Skipped while a picked unit is pending, so the first marking stays in place.
        if (GameEngine.pickedUnit != null) {
            return;
        }

        int index = GameEngine.units.length;

        while (index-- > 0) {
            final UnitSprite other;
            // Bit 2 marks only same-side units that already carry the bit 1 flag from
            // updateSideFlags at this moment; all other units have bit 2 cleared.
            if ((other = GameEngine.units[index]) != unitSprite
                && other.side == unitSprite.side
                && (other.collisionFlags & 1) != 0) {
                other.collisionFlags |= 2;
                continue;
            }
            other.collisionFlags &= ~2;
        }

        // The current limit is saved into slots 2 and 3, so sideLimits must hold at least four
        // entries.
        GameEngine.sideLimits[unitSprite.side + 2] = GameEngine.sideLimits[unitSprite.side];
    }

    /**
     * 登记一次犯规及其位置，并按严重程度随机决定处罚
     */
    public static final void startMove(final UnitSprite unitSprite, int x, int y, int severity) {
        // Only the first call after actionFlags is cleared records an incident; later calls in the
        // same stoppage are ignored until play resumes through state 2, 6 or 12.
        if (GameEngine.actionFlags != 0) {
            return;
        }

        if (GameCanvas.gameMode != 2) {
            GameEngine.activeUnit = unitSprite;
        } else {
            GameEngine.activeUnit = GameEngine.units[11];
        }
        GameEngine.pendingX = x;
        GameEngine.pendingY = y;

        // 禁区内为 0x200，其余为 0x400
        if (y > -5161 && GameEngine.pendingY < 5161
            && (GameEngine.activeUnit.side == 0 && GameEngine.pendingX < -9216
                || GameEngine.activeUnit.side == 1 && GameEngine.pendingX > 9216)) {
            GameEngine.actionFlags = 512;
        } else {
            GameEngine.actionFlags = 1024;
        }

        // Severity is reduced in two chained rolls. A side whose count in statCounts[12 + side] is
        // below threshold is more lenient: severity 2 drops to 1 with 80% (else 50%) chance, and
        // severity 1 drops to 0 with 50% (else 33%).
        if (GameCanvas.gameMode != 2) {
            final int conceded = GameEngine.statCounts[12 + unitSprite.side];
            final boolean lenient = conceded < GameEngine.threshold;

            if (severity == 2) {
                int chance;
                if (lenient) {
                    chance = 80;
                } else {
                    chance = 50;
                }
                // A severity that drops from 2 to 1 here can drop again to 0 in the next roll.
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

            // Severity 2 sets 0x1000 and severity 1 sets 0x800; severity 0 adds no extra bit.
            // State 4's exit treats 0x1000, or 0x800 on a unit that already has cardFlags 8, as a
            // removal.
            if (severity == 2) {
                GameEngine.actionFlags |= 4096;
                return;
            }
            if (severity == 1) {
                GameEngine.actionFlags |= 2048;
            }
        }
    }

    /**
     * 开场演示的镜头流程
     */
    private static void runAiTurn() {
        // Skip input is honoured before subState 9, or later while stateTimer is above 3, so a
        // second press during the closing frames does not restart the countdown.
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
                // The pre-increment runs only once the camera is within 113 units of the
                // destination. Only the step from 0 to 1 loads a new destination; steps 5 and 8
                // fall through to the shared increment at the end of the update switch.
                if (MathUtil.distance(
                    GameEngine.destination[0] - GameEngine.focusX,
                    GameEngine.destination[1] - GameEngine.focusY
                ) < 113 && ++GameEngine.subState == 1) {
                    GameEngine.destination[0] = GameEngine.stageSetup[GameEngine.stageIndex][4];
                    GameEngine.destination[1] = GameEngine.stageSetup[GameEngine.stageIndex][5];
                    return;
                }
                break;
            case 2: {
                int i = 0;
                // Only the first active unit found decides whether the sequence moves on; inactive
                // units are skipped.
                while (i < UnitSprite.teamIndices.length) {
                    final UnitSprite unit;
                    if ((unit = GameEngine.units[11 + UnitSprite.teamIndices[i]]).inactive) {
                        i++;
                        continue;
                    }
                    if (unit.patrolIndex > 1) {
                        GameEngine.destination[0] = GameEngine.stageSetup[GameEngine.stageIndex][6];
                        GameEngine.destination[1] = GameEngine.stageSetup[GameEngine.stageIndex][7];
                        GameEngine.screenId = 85;
                        GameEngine.subState++;
                        return;
                    }
                    break;
                }
                return;
            }
            case 3:
            case 6: {
                int base;
                if (GameEngine.subState == 3) {
                    base = 11;
                } else {
                    base = 0;
                }
                int i = 0;
                while (i < UnitSprite.teamIndices.length) {
                    final UnitSprite unit;
                    if ((unit = GameEngine.units[base + UnitSprite.teamIndices[i]]).inactive) {
                        i++;
                        continue;
                    }
                    if (unit.moveTimer == 0) {
                        GameEngine.stateTimer = 36;
                        GameEngine.subState++;
                        return;
                    }
                    break;
                }
                return;
            }
            case 4:
                if (GameEngine.stateTimer != 0) {
                    GameEngine.stateTimer--;
                    return;
                }
                GameEngine.destination[0] = GameEngine.stageSetup[GameEngine.stageIndex][8];
                GameEngine.destination[1] = GameEngine.stageSetup[GameEngine.stageIndex][9];
                GameEngine.subState++;
                return;
            case 7:
                if (GameEngine.stateTimer != 0) {
                    GameEngine.stateTimer--;
                    return;
                }
                GameEngine.destination[0] = GameEngine.stageSetup[GameEngine.stageIndex][10];
                GameEngine.destination[1] = GameEngine.stageSetup[GameEngine.stageIndex][11];
                GameEngine.stateTimer = 36;
                GameEngine.subState++;
                return;
            default:
                if (GameEngine.stateTimer != 0) {
                    // The camera change fires when the countdown reaches 2, a couple of frames
                    // before the state change at zero.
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
        // Incident, picked unit, ball out, and time up are checked in that order, so only the
        // highest-priority stoppage sets restartX and restartY. Offside limits are updated only
        // while none of these applies.
        if (GameEngine.activeUnit != null) {
            GameEngine.restartX = GameEngine.pendingX;
            GameEngine.restartY = GameEngine.pendingY;
            GameEngine.nextState = 3;
        } else if (GameEngine.pickedUnit != null) {
            GameEngine.actionFlags |= 0x100;
            GameEngine.restartX = GameEngine.pickedUnit.posX;
            GameEngine.restartY = GameEngine.pickedUnit.posY;
            GameEngine.nextState = 3;
        } else if (Focus.outFlags != 0) {
            GameEngine.actionFlags |= Focus.outFlags;
            GameEngine.restartX = Focus.focusX;
            GameEngine.restartY = Focus.focusY;
            GameEngine.nextState = 3;
        } else if (GameCanvas.gameMode != 4 && GameEngine.clock >= GameEngine.periodEnd + GameEngine.extraTime
            && (Focus.focusX > -4480 || GameEngine.ballOwner != null && GameEngine.ballOwner.side == 0)
            && (Focus.focusX < 4480 || GameEngine.ballOwner != null && GameEngine.ballOwner.side == 1)) {
            // 时间到且球不在危险区域
            GameEngine.actionFlags |= 0x2000;
            GameEngine.restartX = Focus.focusX;
            GameEngine.restartY = Focus.focusY;
            GameEngine.nextState = 3;
        } else {
            computeSideLimit(0);
            computeSideLimit(1);
            updateSideFlags(0);
            updateSideFlags(1);
            UnitSprite.updateFormation();
        }
        // Units update every frame, whether or not a stoppage was raised.
        GameEngine.updateUnits();
    }

    private static void initRound() {
        GameEngine.destination = new int[2];

        int cameraX;
        // Bit 16 picks the left end (negative x) and bit 64 picks the positive y side; together
        // they choose the corner.
        if ((GameEngine.actionFlags & 16) != 0) {
            cameraX = -13259;
            GameEngine.destination[0] = -12928;
        } else {
            cameraX = 13259;
            GameEngine.destination[0] = 12928;
        }

        int cameraY;
        if ((GameEngine.actionFlags & 64) != 0) {
            cameraY = 8523;
            GameEngine.destination[1] = 6912;
        } else {
            cameraY = -8523;
            GameEngine.destination[1] = -7936;
        }
        Focus.setFocus(cameraX, cameraY, 36, true);

        if (GameEngine.playerSide == 0) {
            GameEngine.cameraOffset[0] = 12160;
        } else {
            GameEngine.cameraOffset[0] = -12160;
        }
        GameEngine.cameraOffset[1] = 0;

        Tactics.setSpacing(1792, GameEngine.playerSide);
        Tactics.setSpacing(2342, GameEngine.opponentSide);
        UnitSprite.sideModes[0] = 98;
        UnitSprite.sideModes[1] = 98;
        UnitSprite.globalMode = 58;
        if (GameEngine.playerSide == 0) {
            Tactics.setZone(0, 1920, 12032, -2581, 2580);
            Tactics.setZone(1, 9216, 12032, -2581, 2580);
        } else {
            Tactics.setZone(0, -12032, -9216, -2581, 2580);
            Tactics.setZone(1, -12032, -1920, -2581, 2580);
        }
        Tactics.applyZones();

        // 选出两项属性之和最高的主罚者
        UnitSprite[] candidates;
        UnitSprite taker;
        // Assumes findUnits returns at least one candidate; candidates[0] is read without a null
        // check.
        int bestScore = (taker = (candidates = GameEngine.findUnits(GameEngine.playerSide, 4, 193, false, true))[0]).attributes[3]
            + taker.attributes[1];
        for (int i = 1; i < candidates.length; i++) {
            final UnitSprite candidate;
            final int score = (candidate = candidates[i]).attributes[3] + candidate.attributes[1];
            if (bestScore < score) {
                taker = candidate;
                bestScore = score;
            }
        }
        if (GameEngine.playerSide == 0) {
            GameEngine.selectUnit(taker);
            GameEngine.selectedUnit.setAction(3, true);
        } else {
            taker.setAction(20, true);
        }
        GameEngine.subState = 0;
        GameEngine.stateTimer = 27;

        final UnitSprite[] attackers = GameEngine.findUnits(GameEngine.playerSide, 5, 7, false, true);
        for (int i = 0; i < attackers.length; i++) {
            final UnitSprite unit;
            // The switch uses the array index, so if the taker sits in a slot, that slot's
            // position goes unused rather than being shifted to another unit.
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
                // The layout above is written for side 0; side 1 mirrors x.
                if (GameEngine.playerSide == 0) {
                    unit.posX = posX;
                } else {
                    unit.posX = -posX;
                }
                unit.setAction(30, true);
            }
        }

        final UnitSprite defender;
        if ((defender = GameEngine.findUnit(GameEngine.opponentSide, 249, false, true)) != null) {
            if ((GameEngine.actionFlags & 16) != 0) {
                defender.posX = -13184;
            } else {
                defender.posX = 13184;
            }
            if ((GameEngine.actionFlags & 64) != 0) {
                defender.posY = 1093;
            } else {
                defender.posY = -1093;
            }
            defender.setAction(29, true);
        }
        if (GameEngine.playerSide == 0) {
            GameEngine.units[11].posX = 13184;
            GameEngine.units[11].posY = 0;
            GameEngine.units[11].setAction(29, true);
        } else {
            GameEngine.units[0].posX = -13184;
            GameEngine.units[0].posY = 0;
            GameEngine.units[0].setAction(29, true);
        }
        GameEngine.selectUnit(GameEngine.findUnit(GameEngine.opponentSide, 199, true, true));
        GameEngine.updateMarkers(true);
        // Counts one per corner for the attacking side.
        GameEngine.statCounts[9 + GameEngine.playerSide]++;
        AppMain.playSound(4, false);
        GameEngine.showHud = true;
        GameEngine.showRadar = true;
    }

    private static void setupGoalKick() {
        int kickX;
        if ((GameEngine.actionFlags & 16) != 0) {
            kickX = -12032;
        } else {
            kickX = 12032;
        }
        int kickY;
        if ((GameEngine.actionFlags & 64) != 0) {
            kickY = 2345;
        } else {
            kickY = -2345;
        }
        Focus.setFocus(kickX, kickY, 36, true);
        UnitSprite.globalMode = 111;
        // If the keeper found here is null, every unit gets action 21 and the defender check below
        // compares against null.
        final UnitSprite keeper = GameEngine.findUnit(GameEngine.playerSide, 254, false, true);
        int index = GameEngine.units.length;
        while (index-- > 0) {
            if (GameEngine.units[index] != keeper) {
                GameEngine.units[index].setAction(21, true);
                continue;
            }
            if (GameEngine.playerSide == 0) {
                GameEngine.units[index].setAction(9, true);
                GameEngine.selectUnit(GameEngine.units[index]);
                continue;
            }
            GameEngine.units[index].setAction(34, true);
        }
        // Shifting the table value left by 8 scales it into field units; the y range is symmetric
        // about 0.
        Tactics.setZone(0, -4480, 2240, UnitSprite.boundsTable[0][3] << 8, -UnitSprite.boundsTable[0][3] << 8);
        Tactics.setZone(1, -2240, 4480, UnitSprite.boundsTable[1][3] << 8, -UnitSprite.boundsTable[1][3] << 8);
        Tactics.applyZones();
        final UnitSprite defender;
        // findUnit may return the keeper itself, in which case nothing is moved.
        if ((defender = GameEngine.findUnit(GameEngine.playerSide, 251, false, true)) != keeper) {
            if (GameEngine.playerSide == 0) {
                defender.posX = -8064;
            } else {
                defender.posX = 8064;
            }
            if (defender.posY > 0) {
                defender.posY = 4352;
            } else {
                defender.posY = -4352;
            }
        }
        AppMain.playSound(4, false);
        GameEngine.showHud = true;
        GameEngine.showRadar = true;
    }

    private static void setupFreeKick() {
        int kickX = GameEngine.restartX;
        int kickY = GameEngine.restartY;
        // A foul inside the penalty-box band, |x| over 9216 and |y| under 5161, in the player's
        // attacking area takes the taker with role mask 254. Elsewhere the mask is 7.
        if ((GameEngine.playerSide == 1 && kickX > 9216 || GameEngine.playerSide == 0 && kickX < -9216)
            && kickY < 5161 && kickY > -5161) {
            if (GameEngine.setPieceTaker == null) {
                GameEngine.setPieceTaker = GameEngine.findUnit(GameEngine.playerSide, 254, false, true);
            }
            // Inside the goal area, the ball is moved to its corner at ±12032, ±2345.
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
            if (GameEngine.setPieceTaker == null) {
                GameEngine.setPieceTaker = GameEngine.findUnit(GameEngine.playerSide, 7, false, true);
            }
            // Outside the box, the ball is clamped to the pitch, |x| ≤ 13440 and |y| ≤ 8704.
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
        if (GameEngine.playerSide == 0) {
            dx = 13440 - kickX;
        } else {
            dx = -13440 - kickX;
        }
        int dy = -kickY;
        if (GameEngine.playerSide == 0 && kickX > 3200) {
            GameEngine.cameraOffset[1] = 0;
            if (kickX > 9216) {
                GameEngine.wallSize = 2;
                if (GameCanvas.gameMode == 3) {
                    GameEngine.cameraOffset[0] = 12160;
                } else {
                    GameEngine.cameraOffset[0] = 10880;
                }
            } else if (kickY <= 5161 && kickY >= -5161) {
                GameEngine.wallSize = 4;
                GameEngine.cameraOffset[0] = 12160;
                if (kickY < 0) {
                    // For central kicks, the aim point is moved 1093 units further from the centre
                    // line on the ball's side.
                    dy -= 1093;
                } else {
                    dy += 1093;
                }
            } else {
                GameEngine.wallSize = 3;
                GameEngine.cameraOffset[0] = 12160;
            }
        } else if (GameEngine.playerSide == 1 && kickX < -3200) {
            GameEngine.cameraOffset[1] = 0;
            if (kickX < -9216) {
                GameEngine.wallSize = 2;
                GameEngine.cameraOffset[0] = -10880;
            } else if (kickY <= 5161 && kickY >= -5161) {
                GameEngine.wallSize = 4;
                GameEngine.cameraOffset[0] = -12160;
                if (kickY < 0) {
                    dy -= 1093;
                } else {
                    dy += 1093;
                }
            } else {
                GameEngine.wallSize = 3;
                GameEngine.cameraOffset[0] = -12160;
            }
        } else {
            GameEngine.wallSize = 0;
        }
        if (GameCanvas.gameMode == 3) {
            GameEngine.clockRunning = true;
            GameEngine.holdTimer = 0;
            GameEngine.holdCount = 0;
            // In drill mode, only the taker stays active on side 0. Wall units 12 to 21 are active
            // only up to wallSize, and unit 11 depends on the drill table.
            for (int i = 0; i < 11; i++) {
                GameEngine.units[i].inactive = GameEngine.setPieceTaker != GameEngine.units[i];
            }
            if (GameEngine.drillSetup[GameEngine.drillIndex][2] == 0) {
                GameEngine.wallSize = 0;
            }
            GameEngine.units[11].inactive = GameEngine.drillSetup[GameEngine.drillIndex][3] == 0;
            for (int i = 1; i < 11; i++) {
                GameEngine.units[i + 11].inactive = i > GameEngine.wallSize;
            }
        }
        // The length is clamped to at least 1 to avoid dividing by zero. 131072 / length × d >> 8
        // is a point 512 units along the unit vector. For example, with length 4096, the scale is
        // 32, and dx 4096 gives +512.
        final int length = MathUtil.max(MathUtil.distance(dx, dy), 1);
        final int scale = 131072 / length;
        (GameEngine.destination = new int[2])[0] = kickX + (dx * scale >> 8);
        GameEngine.destination[1] = kickY + (dy * scale >> 8);
        if (GameEngine.wallSize == 0) {
            if (GameEngine.playerSide == 0) {
                Tactics.setZone(0, kickX + 1280, 9216, -5161, 5161);
                Tactics.setZone(1, kickX + 2560, 9216, -5161, 5161);
            } else {
                Tactics.setZone(0, -9216, kickX - 2560, -5161, 5161);
                Tactics.setZone(1, -9216, kickX - 1280, -5161, 5161);
            }
            Tactics.applyZones();
            if (GameCanvas.gameMode != 3) {
                GameEngine.subState = 3;
            } else {
                GameEngine.subState = 0;
                GameEngine.stateTimer = 27;
            }
        } else {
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
            if (GameEngine.playerSide == 0) {
                Tactics.setZone(0, 0, 12032, minY, maxY);
                Tactics.setZone(1, 9216, 12032, minY, maxY);
            } else {
                Tactics.setZone(0, -12032, -9216, minY, maxY);
                Tactics.setZone(1, -12032, 0, minY, maxY);
            }
            Tactics.applyZones();

            // 人墙沿垂直于射门方向排开
            final int wallScale = 599552 / length;
            final int wallCenterX = kickX + (dx * wallScale >> 8);
            final int wallCenterY = kickY + (dy * wallScale >> 8);
            final int step = 65536 / length;
            // step / 256 gives a unit vector; the >> 9 shift starts the wall (wallSize - 1) / 2
            // spacings to one side. Each member is then stepped 256 units across the line of the
            // shot.
            int wallX = wallCenterX + (dy * step * (GameEngine.wallSize - 1) >> 9);
            int wallY = wallCenterY - (dx * step * (GameEngine.wallSize - 1) >> 9);
            int roleMask;
            if (GameCanvas.gameMode == 3) {
                roleMask = 1;
            } else {
                roleMask = 7;
            }
            UnitSprite[] wall;
            int index = (wall = GameEngine.findUnits(GameEngine.opponentSide, GameEngine.wallSize, roleMask, false, true)).length;
            while (index-- > 0) {
                // Keeper-role units and null entries are skipped without moving the wall position,
                // so the wall can end up shorter than wallSize.
                if (wall[index] != null && (wall[index].roleFlags & 1) == 0) {
                    wall[index].posX = wallX;
                    wall[index].posY = wallY;
                    wall[index].setAction(29, true);
                    wallX -= dy * step >> 8;
                    wallY += dx * step >> 8;
                }
            }
            GameEngine.subState = 0;
            GameEngine.stateTimer = 27;
        }
        Tactics.setSpacing(1792, GameEngine.playerSide);
        Tactics.setSpacing(2342, GameEngine.opponentSide);
        UnitSprite.sideModes[GameEngine.playerSide] = 98;
        UnitSprite.sideModes[GameEngine.opponentSide] = 98;
        UnitSprite.globalMode = 83;
        // The direction uses -kickY, not dy, so the 1093 shift does not turn the taker. The taker
        // stands 1280 units behind the ball on that line.
        GameEngine.setPieceTaker.direction = MathUtil.angleOf(dx, -kickY);
        GameEngine.setPieceTaker.posX = Focus.focusX - (MathUtil.sine(GameEngine.setPieceTaker.direction) * 1280 >> 8);
        GameEngine.setPieceTaker.posY = Focus.focusY - (MathUtil.cosine(GameEngine.setPieceTaker.direction) * 1280 >> 8);
        // The y clamp is not symmetric: -9300 to 9440.
        if (GameEngine.setPieceTaker.posY < -9300) {
            GameEngine.setPieceTaker.posY = -9300;
        } else if (GameEngine.setPieceTaker.posY > 9440) {
            GameEngine.setPieceTaker.posY = 9440;
        }
        GameEngine.setPieceTaker.velocityX = 0;
        GameEngine.setPieceTaker.velocityY = 0;
        if (GameEngine.setPieceTaker.side == 0) {
            GameEngine.setPieceTaker.setAction(8, true);
            GameEngine.selectUnit(GameEngine.setPieceTaker);
        } else {
            GameEngine.setPieceTaker.setAction(31, true);
        }
        if (GameEngine.wallSize != 0) {
            UnitSprite[] attackers;
            int index = (attackers = GameEngine.findUnits(GameEngine.playerSide, 5, 7, false, true)).length;
            while (index-- > 0) {
                final UnitSprite unit;
                if ((unit = attackers[index]) != GameEngine.setPieceTaker && unit != null) {
                    if (GameEngine.playerSide == 0) {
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
                    unit.setAction(30, true);
                }
            }
            final UnitSprite partner;
            // Only a wall of size 3 gets a second attacker, placed 2342 units from the ball at ±21
            // angle units from the taker's heading.
            if (GameEngine.wallSize == 3 && (partner = GameEngine.findUnit(GameEngine.playerSide, 249, false, true)) != GameEngine.setPieceTaker
                && partner != null) {
                int angle;
                if ((kickY < 0) ^ (GameEngine.playerSide == 1)) {
                    angle = GameEngine.setPieceTaker.direction + 21;
                } else {
                    angle = GameEngine.setPieceTaker.direction - 21;
                }
                partner.posX = kickX + (2342 * MathUtil.sine(angle) >> 8);
                partner.posY = kickY + (2342 * MathUtil.cosine(angle) >> 8);
                partner.setAction(30, true);
            }
        }
        GameEngine.selectUnit(GameEngine.findUnit(GameEngine.opponentSide, 249, true, true));
        GameCanvas.showMessage(GameCanvas.texts[125], 0);
        AppMain.playSound(4, false);
        GameEngine.showHud = true;
        GameEngine.showRadar = true;
    }

    private static void setupDrill() {
        GameEngine.clockRunning = false;
        GameEngine.lastTouch = null;
        GameEngine.ballOwner = null;
        Tactics.setLine(0, -8704, 0, 8704, 0);
        Tactics.setLine(0, 8704, 0, -8704, 1);
        flipLayout(false);
        GameEngine.focusX = GameEngine.drillSetup[GameEngine.drillIndex][0];
        GameEngine.focusY = GameEngine.drillSetup[GameEngine.drillIndex][1];
        GameEngine.restartX = GameEngine.focusX;
        GameEngine.restartY = GameEngine.focusY;
        UnitSprite.resetPositions();
        setSides(0, false);
        resetState();
        GameEngine.refreshUnits(false);
        int index = GameEngine.units.length;
        while (index-- > 0) {
            final UnitSprite unit;
            if (((unit = GameEngine.units[index]).roleFlags & 1) != 0) {
                unit.setAction(32, true);
                continue;
            }
            unit.setAction(17, true);
        }
        GameEngine.startClock = 0;
        GameEngine.elapsed = 0;
        GameEngine.playActive = true;
    }

    private static void setupPenalty() {
        GameEngine.possessionSide = GameEngine.playerSide;
        int index = GameEngine.units.length;
        while (index-- > 0) {
            final UnitSprite unit = GameEngine.units[index];
            // 所有单位退出禁区
            if (GameEngine.playerSide == 0) {
                if (unit.posX > 9216) {
                    unit.posX = 9216;
                }
            } else if (unit.posX < -9216) {
                unit.posX = -9216;
            }
            unit.setAction(29, true);
        }
        GameEngine.assignTaker(GameEngine.findUnit(GameEngine.playerSide, 7, false, true));
        GameCanvas.showMessage(GameCanvas.texts[126], 0);
        AppMain.playSound(4, false);
        GameEngine.showHud = true;
        GameEngine.showRadar = false;
    }

    private static void setupShootoutKick() {
        GameEngine.possessionSide = GameEngine.playerSide;
        GameEngine.actionFlags = 0;
        GameEngine.activeUnit = null;
        flipLayout(GameEngine.playerSide == 1);
        int index = GameEngine.units.length;
        while (index-- > 0) {
            final UnitSprite unit = GameEngine.units[index];
            // The shootout line-up is spread by homeSlot, 256 units apart, with up to 256 units of
            // jitter. Side 0 stands on positive y and side 1 on negative y.
            unit.posX = (unit.homeSlot << 8) - 1536 + MathUtil.randomBelow(256);
            if (unit.side == 0) {
                unit.posY = 256 + MathUtil.randomBelow(1024);
            } else {
                unit.posY = -256 - MathUtil.randomBelow(1024);
            }
            unit.setAction(29, true);
        }
        UnitSprite shooter;
        GameEngine.assignTaker(shooter = GameEngine.nextShooter());
        // The intro message shows only on the first player-side kick of the shootout.
        if (GameCanvas.gameMode != 5 && GameEngine.period == 4 && GameEngine.playerSide == 0 && GameEngine.shootoutRound == 0) {
            GameCanvas.showMessage(GameCanvas.texts[243], 0);
        }
        AppMain.playSound(4, false);
        GameEngine.caption = shooter.name;
        GameEngine.clockRunning = true;
        GameEngine.holdTimer = 0;
        GameEngine.holdCount = 0;
        GameEngine.showHud = true;
        GameEngine.showRadar = false;
    }

    public static final void updateStateMachine() {
        // Exit and entry actions run only on the frame nextState differs from currentState, so a
        // state's setup runs once per entry.
        if (GameEngine.nextState != GameEngine.currentState) {
            // 离开当前状态
            switch (GameEngine.currentState) {
                case 0:
                    flipLayout(MathUtil.randomBelow(2) == 0);
                    GameEngine.matchFlags |= 8;
                    GameCanvas.storeProgress();
                    GameEngine.screenId = 113;
                    GameEngine.refreshUnits(false);
                    break;
                case 1:
                    GameEngine.stateTicks = 0;
                    // In mode 4, startClock is set only while scores[1] is 0.
                    if (GameCanvas.gameMode == 4 && GameEngine.scores[1] == 0) {
                        GameEngine.startClock = GameCanvas.timeBase;
                    }
                    break;
                case 3:
                    GameEngine.possessionSide = GameEngine.playerSide;
                    UnitSprite.resetPositions();
                    resetState();
                    // Sides are not reset when heading to the final state or to the incident
                    // state.
                    if (GameEngine.nextState != 16 && GameEngine.nextState != 4) {
                        GameEngine.resetSide(0);
                        GameEngine.resetSide(1);
                    }
                    GameEngine.refreshUnits(false);
                    GameEngine.matchFlags |= 8;
                    break;
                case 4:
                    GameEngine.possessionSide = GameEngine.playerSide;
                    // Removal follows from a 0x1000 incident, or from a 0x800 incident on a unit
                    // already carrying cardFlags bit 8; otherwise the unit only gets bit 8.
                    if ((GameEngine.actionFlags & 0x1000) != 0
                        || (GameEngine.actionFlags & 0x800) != 0 && (GameEngine.activeUnit.cardFlags & 8) != 0) {
                        // 罚下场
                        GameEngine.activeUnit.cardFlags |= 0x10;
                        GameEngine.activeUnit.inactive = true;
                        int remaining = 11;
                        int index = GameEngine.activeUnit.teamOffset + 11;
                        while (index-- > GameEngine.activeUnit.teamOffset) {
                            // remaining counts down once per inactive teammate, and the loss
                            // triggers the first time it falls below 7.
                            if (!GameEngine.units[index].inactive || --remaining >= 7) {
                                continue;
                            }
                            // 场上人数不足 7 人，判负
                            GameEngine.scores[GameEngine.activeUnit.side] = 0;
                            GameEngine.scores[1 - GameEngine.activeUnit.side] = 3;
                            // Bits 0xc of matchFlags are kept, and bit 0 records the winning side:
                            // 1 when side 0 is removed.
                            GameEngine.matchFlags = GameEngine.matchFlags & 0xc | 1 - GameEngine.activeUnit.side;
                            GameEngine.scorers[0] = null;
                            if (GameCanvas.gameMode != 4) {
                                GameEngine.nextState = 16;
                            } else {
                                ScreenManager.switchScreen(68);
                            }
                            break;
                        }
                        // A unit being removed drops its link on both ends.
                        if (GameEngine.activeUnit.linkState == 2) {
                            GameEngine.activeUnit.linkedUnit.linkedUnit = null;
                            GameEngine.activeUnit.linkedUnit.linkState = 0;
                            GameEngine.activeUnit.linkedUnit = null;
                            GameEngine.activeUnit.linkState = 0;
                            GameCanvas.releaseCount++;
                        }
                        // A removed keeper-role unit is swapped with the first active roster entry
                        // for its side; side 1 starts at roster index 16.
                        if ((GameEngine.activeUnit.roleFlags & 1) != 0) {
                            int base;
                            if (GameEngine.activeUnit.side == 0) {
                                base = 0;
                            } else {
                                base = 16;
                            }
                            for (int i = 0; i < 11; i++) {
                                final UnitSprite substitute;
                                if (!(substitute = GameCanvas.roster[i + base]).inactive) {
                                    GameCanvas.swapPlayers(GameEngine.activeUnit.rosterId, substitute.rosterId);
                                    break;
                                }
                            }
                        }
                    } else {
                        GameEngine.activeUnit.cardFlags |= 8;
                        if ((GameEngine.activeUnit.roleFlags & 1) != 0) {
                            GameEngine.activeUnit.setAction(32, true);
                        } else {
                            GameEngine.activeUnit.setAction(17, true);
                        }
                    }
                    GameEngine.resumePlay();
                    GameEngine.followUnit = null;
                    GameEngine.resetSide(0);
                    GameEngine.resetSide(1);
                    GameEngine.clockRunning = true;
                    break;
                case 5:
                    GameEngine.possessionSide = GameEngine.playerSide;
                    break;
                case 9:
                    GameEngine.endCorner();
                    break;
                case 10:
                    if (GameCanvas.gameMode != 3) {
                        GameEngine.setPieceTaker = null;
                    }
                    GameEngine.destination = null;
                    GameEngine.screenId = 113;
                    break;
                case 13:
                    // Move to the next drill only after a goal, and never past the last one.
                    if (GameEngine.drillIndex < GameEngine.drillCount - 1 && (GameEngine.actionFlags & 0xc) != 0) {
                        GameEngine.attemptCount = 1;
                        GameEngine.drillIndex++;
                    }
                    GameEngine.setPieceTaker.aiTarget = 0;
                    break;
                case 16:
                    GameEngine.matchFlags |= 8;
                    GameCanvas.storeProgress();
                    break;
                default:
                    break;
            }
            // previousState keeps the state just left, after its exit actions have run.
            GameEngine.previousState = GameEngine.currentState;
            // 进入新状态
            switch (GameEngine.currentState = GameEngine.nextState) {
                case 0: {
                    GameCanvas.showMessage(null, 3);
                    byte flags;
                    GameEngine.stageIndex = (flags = GameEngine.stageFlags[GameCanvas.settings[5]]) & 1;
                    flipLayout((flags & 2) != 2);
                    GameCanvas.loadResource("/u");
                    GameCanvas.reloadScene();
                    GameEngine.focusX = GameEngine.stageSetup[GameEngine.stageIndex][0];
                    GameEngine.focusY = GameEngine.stageSetup[GameEngine.stageIndex][1];
                    GameEngine.followUnit = null;
                    (GameEngine.destination = new int[2])[0] = GameEngine.stageSetup[GameEngine.stageIndex][2];
                    GameEngine.destination[1] = GameEngine.stageSetup[GameEngine.stageIndex][3];
                    GameEngine.clockRunning = false;
                    GameEngine.holdTimer = 0;
                    GameEngine.holdCount = 0;
                    GameEngine.subState = 0;
                    Focus.setFocus(0, 0, 36, true);
                    UnitSprite.globalMode = 83;
                    int index = GameEngine.units.length;
                    while (index-- > 0) {
                        GameEngine.units[index].setAction(12, true);
                    }
                    GameEngine.matchFlags &= 3;
                    AppMain.playSound(9, true);
                    GameEngine.showHud = false;
                    GameEngine.showRadar = false;
                    break;
                }
                case 1: {
                    Focus.setFocus(0, 0, 36, true);
                    GameEngine.followUnit = null;
                    GameEngine.destination = null;
                    GameEngine.focusX = 0;
                    GameEngine.focusY = 0;
                    if ((GameEngine.kickoffSide & 2) != 0) {
                        // Bit 2 of kickoffSide asks for a change of ends. XOR with 3 clears that
                        // bit and swaps the low bit, so 2 becomes 1 and 3 becomes 0.
                        setSides(GameEngine.kickoffSide ^= 3, false);
                        flipLayout(!GameEngine.flipped);
                    }
                    Tactics.setLine(0, -8704, 0, 8704, 0);
                    Tactics.setLine(0, 8704, 0, -8704, 1);
                    Tactics.setSpacing(2342, 0);
                    Tactics.setSpacing(2342, 1);
                    UnitSprite.sideModes[0] = 80;
                    UnitSprite.sideModes[1] = 80;
                    UnitSprite.globalMode = 83;
                    Tactics.setZone(0, -6720, 0, UnitSprite.boundsTable[0][3] << 8, -UnitSprite.boundsTable[0][3] << 8);
                    Tactics.setZone(1, 0, 6720, UnitSprite.boundsTable[1][3] << 8, -UnitSprite.boundsTable[1][3] << 8);
                    int index = GameEngine.units.length;
                    while (index-- > 0) {
                        GameEngine.units[index].setAction(24, true);
                        GameEngine.units[index].kickoffFlag = true;
                    }
                    UnitSprite[] strikers;
                    // The two strikers are ordered by offsetY so that strikers[0] is the one with
                    // the smaller offset and takes the kick.
                    if ((strikers = GameEngine.findUnits(GameEngine.playerSide, 2, 63, false, true))[0].offsetY > strikers[1].offsetY) {
                        final UnitSprite swap = strikers[0];
                        strikers[0] = strikers[1];
                        strikers[1] = swap;
                    }
                    if (0 == GameEngine.playerSide) {
                        strikers[0].setAction(4, true);
                    } else {
                        strikers[0].setAction(22, true);
                    }
                    strikers[1].setAction(23, true);
                    GameEngine.selectUnit(strikers[0]);
                    GameEngine.selectUnit(GameEngine.findUnit(GameEngine.opponentSide, 1, false, true));
                    UnitSprite[] defenders;
                    if ((defenders = GameEngine.findUnits(GameEngine.opponentSide, 2, 63, false, true))[0] != null && defenders[1] != null
                        && ((defenders[0].roleFlags | defenders[1].roleFlags) & 1) == 0) {
                        if (defenders[0].offsetY > defenders[1].offsetY) {
                            final UnitSprite swap = defenders[0];
                            defenders[0] = defenders[1];
                            defenders[1] = swap;
                        }
                        if (GameEngine.opponentSide == 0) {
                            defenders[0].offsetX = -768;
                            defenders[1].offsetX = -512;
                        } else {
                            defenders[0].offsetX = 768;
                            defenders[1].offsetX = 512;
                        }
                        defenders[0].offsetY = -2854;
                        defenders[1].offsetY = 2854;
                    }
                    final UnitSprite keeper;
                    if (0 == GameEngine.playerSide && (keeper = GameEngine.findUnit(GameEngine.opponentSide, 193, false, false)) != null) {
                        keeper.offsetY = 0;
                    }
                    if (GameEngine.period == 2 && GameEngine.clock == 0) {
                        GameCanvas.showMessage(GameCanvas.texts[101], 0);
                    } else {
                        GameCanvas.showMessage(GameCanvas.texts[197], 0);
                    }
                    AppMain.playSound(3, false);
                    GameEngine.clockRunning = true;
                    GameEngine.showHud = true;
                    GameEngine.showRadar = true;
                    break;
                }
                case 2:
                    GameEngine.actionFlags = 0;
                    GameEngine.activeUnit = null;
                    UnitSprite.sideModes[0] = 66;
                    UnitSprite.sideModes[1] = 66;
                    UnitSprite.globalMode = GameEngine.defaultModes[0];
                    if (GameCanvas.gameMode == 2) {
                        resetState();
                    } else {
                        GameEngine.playActive = true;
                    }
                    GameEngine.showHud = true;
                    GameEngine.showRadar = true;
                    break;
                case 3: {
                    GameEngine.playActive = false;
                    if (0 != (GameEngine.actionFlags & 0xc)) {
                        // 进球
                        if (GameCanvas.gameMode == 2) {
                            GameEngine.stateTimer = 72;
                            setSides(0, false);
                            break;
                        }
                        GameEngine.flashTimer = 18;
                        // The labelled block lets a goal without bit 4 or bit 8 skip scoring but
                        // still run the celebration timers below.
                        recordGoal: {
                            int scoringSide;
                            if ((GameEngine.actionFlags & 4) != 0) {
                                scoringSide = 1;
                            } else {
                                if ((GameEngine.actionFlags & 8) == 0) {
                                    break recordGoal;
                                }
                                scoringSide = 0;
                            }
                            // Goals are stored in order, with one slot per goal so far. The arrays
                            // grow by 5, and scorerInfo holds two bytes per slot.
                            final int slot = GameEngine.scores[0] + GameEngine.scores[1];
                            final int length = GameEngine.scorers.length;
                            if (slot >= length) {
                                final UnitSprite[] oldScorers = GameEngine.scorers;
                                final byte[] oldInfo = GameEngine.scorerInfo;
                                GameEngine.scorers = new UnitSprite[length + 5];
                                GameEngine.scorerInfo = new byte[length + 5 << 1];
                                System.arraycopy(oldScorers, 0, GameEngine.scorers, 0, length);
                                System.arraycopy(oldInfo, 0, GameEngine.scorerInfo, 0, length << 1);
                            }
                            if (GameEngine.ballOwner != null) {
                                GameEngine.scorers[slot] = GameEngine.ballOwner;
                            } else {
                                GameEngine.scorers[slot] = GameEngine.lastTouch;
                            }
                            int time;
                            if (GameEngine.clock < GameEngine.periodEnd) {
                                time = GameEngine.clock;
                            } else {
                                time = GameEngine.periodEnd;
                            }
                            // With periodEnd scaled by timeScale, 1080 ticks make one minute, and
                            // later periods add 90. For example, clock 540 with timeScale 10 gives
                            // minute 5, shown as 6.
                            int minute = time * GameEngine.timeScale / 1080;
                            if (GameEngine.period > 1) {
                                minute += 90;
                            }
                            // 0x80 表示补时进球
                            if (GameEngine.clock < GameEngine.periodEnd) {
                                minute++;
                            } else {
                                minute |= 0x80;
                            }
                            GameEngine.scorerInfo[slot << 1] = (byte) minute;
                            GameEngine.scorerInfo[(slot << 1) + 1] = (byte) scoringSide;
                            if (GameCanvas.gameMode == 4) {
                                GameEngine.caption = GameEngine.scorers[slot].name;
                            } else {
                                GameEngine.caption = new StringBuffer().append(GameEngine.scorers[slot].name).append(' ')
                                    .append(String.valueOf(minute & 0x7f)).append(" '").toString();
                                if ((minute & 0x80) != 0) {
                                    GameEngine.caption = new StringBuffer().append(GameEngine.caption).append(" +").toString();
                                }
                            }
                            // When the scorer's side differs from the side credited, the goal gets
                            // the extra label.
                            if (scoringSide != GameEngine.scorers[slot].side) {
                                GameEngine.caption = new StringBuffer().append(GameEngine.caption).append(" (")
                                    .append(GameCanvas.texts[136]).append(')').toString();
                            }
                            GameEngine.scores[scoringSide]++;
                            // statCounts 6 and 7 hold the best scores, and 3 and 4 are updated
                            // only when 6 or 7 rise.
                            if (GameEngine.statCounts[scoringSide + 6] < GameEngine.scores[scoringSide]) {
                                GameEngine.statCounts[scoringSide + 6] = GameEngine.scores[scoringSide];
                                if (GameEngine.statCounts[scoringSide + 3] < GameEngine.scores[scoringSide]) {
                                    GameEngine.statCounts[scoringSide + 3] = GameEngine.scores[scoringSide];
                                }
                            }
                            // The conceding team becomes playerSide, so it kicks off next.
                            setSides(scoringSide, true);
                            GameEngine.selectUnit(GameEngine.scorers[slot]);
                            GameCanvas.statusFlags |= 0x40;
                        }
                        GameEngine.stateTimer = 162;
                        AppMain.stopMusic();
                        AppMain.playSound(9, false);
                        GameEngine.freezeClock();
                        break;
                    }
                    // These checks are in priority order; only the first matching stoppage picks
                    // the message and the timer.
                    if (0 != (GameEngine.actionFlags & 0x600)) {
                        AppMain.playSound(4, false);
                        GameCanvas.showMessage(GameCanvas.texts[113], 0);
                        GameEngine.stateTimer = 72;
                        GameEngine.statCounts[12 + GameEngine.activeUnit.side]++;
                    } else if (GameCanvas.gameMode != 4 && GameEngine.clock >= GameEngine.periodEnd) {
                        if (GameEngine.period != 3 && GameEngine.period != 1) {
                            AppMain.playSound(5, false);
                            GameCanvas.showMessage(GameCanvas.texts[138], 0);
                        } else {
                            AppMain.playSound(6, false);
                            GameCanvas.showMessage(GameCanvas.texts[97], 0);
                        }
                        GameEngine.stateTimer = 81;
                    } else if (GameCanvas.gameMode == 4 && GameEngine.elapsed > 5400) {
                        GameCanvas.showMessage(GameCanvas.texts[11], 0);
                        GameEngine.stateTimer = 81;
                    } else if (0 != (GameEngine.actionFlags & 0x100)) {
                        AppMain.playSound(4, false);
                        GameCanvas.showMessage(GameCanvas.texts[238], 0);
                        GameEngine.stateTimer = 72;
                        GameEngine.statCounts[15 + GameEngine.pickedUnit.side]++;
                    } else if (0 != (GameEngine.actionFlags & 3)) {
                        if (GameCanvas.gameMode == 2) {
                            GameEngine.activeUnit = GameEngine.units[11];
                            GameEngine.stateTimer = 72;
                        } else {
                            GameEngine.activeUnit = GameEngine.lastTouch;
                            GameEngine.stateTimer = 72;
                        }
                        AppMain.playSound(4, false);
                        GameCanvas.showMessage(GameCanvas.texts[294], 0);
                    } else if (0 != (GameEngine.actionFlags & 0x30)) {
                        if (GameCanvas.gameMode == 2) {
                            GameEngine.activeUnit = GameEngine.units[11];
                            GameEngine.stateTimer = 72;
                        } else {
                            GameEngine.activeUnit = GameEngine.lastTouch;
                            GameEngine.stateTimer = 72;
                        }
                        AppMain.playSound(4, false);
                        if ((0 != (GameEngine.actionFlags & 0x10)) ^ (0 != GameEngine.activeUnit.side)) {
                            GameCanvas.showMessage(GameCanvas.texts[75], 0);
                        } else {
                            GameCanvas.showMessage(GameCanvas.texts[134], 0);
                        }
                    }
                    UnitSprite.globalMode = 33;
                    break;
                }
                case 4:
                    GameEngine.clockRunning = false;
                    GameEngine.followUnit = GameEngine.activeUnit;
                    GameEngine.activeUnit.aiTarget = -1;
                    GameEngine.activeUnit.velocityX = 0;
                    GameEngine.activeUnit.velocityY = 0;
                    // The offender is placed 256 units from the restart spot, on the side away
                    // from the centre.
                    if (GameEngine.restartX > 0) {
                        GameEngine.activeUnit.posX = GameEngine.restartX + 256;
                    } else {
                        GameEngine.activeUnit.posX = GameEngine.restartX - 256;
                    }
                    GameEngine.activeUnit.posY = GameEngine.restartY;
                    GameEngine.activeUnit.setAction(29, true);
                    Tactics.setSpacing(1280, 0);
                    Tactics.setSpacing(1280, 1);
                    UnitSprite.sideModes[0] = 98;
                    UnitSprite.sideModes[1] = 98;
                    UnitSprite.globalMode = 33;
                    GameEngine.selectUnit(GameEngine.activeUnit);
                    GameEngine.beginSetPiece();
                    GameEngine.stateTimer = 72;
                    break;
                case 5:
                    GameEngine.stateTimer = 54;
                    if (GameEngine.period == 4) {
                        // In period 4, scores 4 and 5 count the kicks left. The low byte of scores
                        // 2 and 3 counts goals, and two bits per round above bit 8 record a score
                        // (1) or miss (2).
                        GameEngine.scores[4 + GameEngine.playerSide]--;
                        if ((GameEngine.actionFlags & 0xc) != 0) {
                            GameEngine.scores[2 + GameEngine.playerSide]++;
                            GameEngine.scores[2 + GameEngine.playerSide] += 1 << 8 + (GameEngine.shootoutRound << 1);
                        } else {
                            GameEngine.scores[2 + GameEngine.playerSide] += 2 << 8 + (GameEngine.shootoutRound << 1);
                        }
                        // The shootout is decided once one side's goals exceed the other's goals
                        // plus that side's kicks left.
                        if ((GameEngine.scores[2] & 0xff) > (GameEngine.scores[3] & 0xff) + GameEngine.scores[5]) {
                            GameEngine.matchFlags &= 0xc;
                        } else if ((GameEngine.scores[2] & 0xff) + GameEngine.scores[4] < (GameEngine.scores[3] & 0xff)) {
                            GameEngine.matchFlags = GameEngine.matchFlags & 0xc | 1;
                        }
                    } else {
                        if ((GameEngine.actionFlags & 0xc) != 0) {
                            GameEngine.scores[4 + GameEngine.playerSide]++;
                            // In later shootout periods, scores 4 and 5 count goals, and bits
                            // 0x40000 and 0x80000 hold the current round's result. After both
                            // sides have kicked, any difference decides it.
                            GameEngine.scores[2 + GameEngine.playerSide] |= 0x40000;
                        } else {
                            GameEngine.scores[2 + GameEngine.playerSide] |= 0x80000;
                        }
                        if (GameEngine.playerSide == 1 && GameEngine.scores[4] != GameEngine.scores[5]) {
                            if (GameEngine.scores[4] > GameEngine.scores[5]) {
                                GameEngine.matchFlags &= 0xc;
                            } else {
                                GameEngine.matchFlags = GameEngine.matchFlags & 0xc | 1;
                            }
                        }
                    }
                    // Bit 2 of matchFlags means the shootout is still open; once it is cleared,
                    // the match ends.
                    if (GameCanvas.gameMode != 5 && (GameEngine.matchFlags & 2) == 0) {
                        GameEngine.nextState = 16;
                        break;
                    }
                    GameEngine.nextShooter().setAction(37, true);
                    GameEngine.showHud = true;
                    GameEngine.showRadar = false;
                    break;
                case 6:
                    initRound();
                    break;
                case 7:
                    setupGoalKick();
                    break;
                case 8: {
                    GameEngine.possessionSide = GameEngine.playerSide;
                    final int lineX = GameEngine.lineTable[GameEngine.playerSide][0];
                    if (GameEngine.playerSide == 0) {
                        Tactics.setLine(lineX, 8704, lineX, -8704, 0);
                        Tactics.setLine(lineX, 8704, lineX, -8704, 1);
                    } else {
                        Tactics.setLine(lineX, -8704, lineX, 8704, 0);
                        Tactics.setLine(lineX, -8704, lineX, 8704, 1);
                    }
                    UnitSprite.sideModes[0] = 82;
                    UnitSprite.sideModes[1] = 82;
                    GameEngine.showHud = true;
                    GameEngine.showRadar = true;
                    break;
                }
                case 9: {
                    if ((GameEngine.actionFlags & 2) != 0) {
                        Focus.setFocus(GameEngine.restartX, -8864, 512, true);
                        Tactics.setLine(-13440, -8448, 13440, -8448, GameEngine.playerSide);
                        GameEngine.placeMarker(GameEngine.restartX - 3360, -4352);
                    } else {
                        Focus.setFocus(GameEngine.restartX, 9120, 512, true);
                        Tactics.setLine(13440, 8192, -13440, 8192, GameEngine.playerSide);
                        GameEngine.placeMarker(GameEngine.restartX - 3360, 8704);
                    }
                    Tactics.setSpacing(2432, GameEngine.opponentSide);
                    UnitSprite.sideModes[GameEngine.opponentSide] = 98;
                    Tactics.setSpacing(1792, GameEngine.playerSide);
                    UnitSprite.sideModes[GameEngine.playerSide] = 114;
                    UnitSprite.globalMode = 58;
                    if (GameEngine.playerSide == 0) {
                        UnitSprite[] throwers;
                        (throwers = GameEngine.findUnits(GameEngine.playerSide, 3, 193, false, true))[0].setAction(5, true);
                        GameEngine.selectUnit(throwers[1]);
                        GameEngine.selectedUnit.setOffset(768, 1280);
                        GameEngine.selectedUnit.setAction(6, true);
                        throwers[2].setOffset(-768, 3840);
                        throwers[2].setAction(26, true);
                        UnitSprite[] markers;
                        if ((markers = GameEngine.findUnits(GameEngine.opponentSide, 2, 193, false, false))[0] != null) {
                            markers[0].setOffset(768, 1281);
                        }
                        if (markers[1] != null) {
                            markers[1].setOffset(-768, 3841);
                        }
                    } else {
                        UnitSprite[] throwers;
                        (throwers = GameEngine.findUnits(GameEngine.playerSide, 3, 193, false, true))[0].setAction(25, true);
                        throwers[1].setOffset(768, 1280);
                        throwers[1].setAction(27, true);
                        throwers[2].setOffset(-768, 3840);
                        throwers[2].setAction(26, true);
                        GameEngine.selectUnit(GameEngine.findUnit(GameEngine.opponentSide, 193, false, true));
                        GameEngine.selectedUnit.setOffset(0, 2432);
                        GameEngine.selectedUnit.setAction(6, true);
                    }
                    AppMain.playSound(4, false);
                    GameEngine.showHud = true;
                    GameEngine.showRadar = false;
                    break;
                }
                case 10:
                    setupFreeKick();
                    break;
                case 11:
                    setupDrill();
                    break;
                case 12:
                    GameEngine.actionFlags = 0;
                    GameEngine.activeUnit = null;
                    UnitSprite.sideModes[0] = 66;
                    UnitSprite.sideModes[1] = 66;
                    UnitSprite.globalMode = GameEngine.defaultModes[0];
                    resetState();
                    GameEngine.showHud = true;
                    GameEngine.showRadar = true;
                    GameEngine.setPieceTaker.aiTarget = -1;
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
                    if (GameCanvas.gameMode == 5) {
                        GameEngine.updateScoreboard();
                        GameEngine.stateTimer = 72;
                        GameEngine.subState = 7;
                        GameEngine.matchFlags |= 2;
                        break;
                    }
                    if ((GameEngine.matchFlags & 2) != 0) {
                        AppMain.playSound(9, true);
                        GameEngine.stateTimer = 18;
                        GameEngine.subState = 7;
                        break;
                    }
                    AppMain.playSound(9, true);
                    GameEngine.freezeClock();
                    GameEngine.followUnit = UnitSprite.defaultFollow;
                    GameEngine.viewId = 71;
                    if ((GameEngine.matchFlags & 3) == 0) {
                        GameEngine.subState = 0;
                        GameCanvas.loadResource("/u");
                        GameCanvas.reloadScene();
                    } else if (GameEngine.period != 4 && GameEngine.period != 5) {
                        GameEngine.subState = 2;
                    } else {
                        GameEngine.subState = 1;
                    }
                    GameEngine.matchFlags &= 3;
                    GameEngine.showHud = false;
                    GameEngine.showRadar = false;
                    break;
                default:
                    break;
            }
        }
        // 当前状态的逐帧更新
        update: switch (GameEngine.currentState) {
            case 0:
                runAiTurn();
                return;
            case 1:
                return;
            case 2:
                checkStoppage();
                return;
            // While the timer runs down, a goal drives the replay cues at frames 135, 108 and 90.
            // Otherwise, at frame 45, the end of the deciding period is checked.
            case 3: {
                if (GameEngine.stateTimer != 0) {
                    GameEngine.stateTimer--;
                    if ((GameEngine.actionFlags & 0xc) != 0 && GameCanvas.gameMode != 2) {
                        if (GameEngine.stateTimer == 135) {
                            GameEngine.followUnit = UnitSprite.defaultFollow;
                        } else if (GameEngine.stateTimer == 108) {
                            GameCanvas.showMessage(null, 1);
                            GameEngine.matchFlags = GameEngine.matchFlags & 3 | 4;
                            GameEngine.showHud = false;
                            GameEngine.showRadar = false;
                        } else if (GameEngine.stateTimer == 90) {
                            GameEngine.updateScoreboard();
                        }
                        if (GameEngine.stateTimer > 2 && (GameCanvas.inputHistory[4] & 0x20) != 0) {
                            GameEngine.stateTimer = 2;
                            GameEngine.fadeStep = 0;
                        }
                    } else if ((GameEngine.actionFlags & 0x600) == 0 && GameEngine.clock >= GameEngine.periodEnd
                        && (GameEngine.period == 3 && GameEngine.scores[0] != GameEngine.scores[1]
                            || GameEngine.period == 1 && (GameEngine.scores[0] != GameEngine.scores[1] || GameCanvas.settings[4] == 1))
                        && GameEngine.stateTimer == 45) {
                        // 比赛分出胜负
                        if (GameEngine.scores[0] > GameEngine.scores[1]) {
                            GameEngine.matchFlags &= 0xc;
                        } else if (GameEngine.scores[0] < GameEngine.scores[1]) {
                            GameEngine.matchFlags = GameEngine.matchFlags & 0xc | 1;
                        } else {
                            GameEngine.matchFlags |= 2;
                        }
                        GameEngine.nextState = 16;
                        return;
                    }
                    if (GameEngine.stateTimer == 2) {
                        GameEngine.cameraState = 8;
                    }
                    return;
                }
                if (GameCanvas.gameMode == 4 && GameEngine.elapsed > 5400) {
                    ScreenManager.switchScreen(68);
                    return;
                }
                if ((GameEngine.actionFlags & 0xc) != 0) {
                    AppMain.stopMusic();
                    if (GameCanvas.gameMode == 4 && (GameEngine.actionFlags & 8) != 0) {
                        ScreenManager.switchScreen(68);
                        return;
                    }
                    if (GameCanvas.gameMode != 2) {
                        GameEngine.prepareRestart(true);
                    }
                    GameEngine.nextState = 1;
                    return;
                }
                // Restarts are chosen in priority order: goal, card, penalty, free kick, end of
                // period, picked unit, throw-in, then the ends.
                if ((GameEngine.actionFlags & 0x1800) != 0) {
                    GameEngine.nextState = 4;
                    return;
                }
                if ((GameEngine.actionFlags & 0x200) != 0) {
                    setSides(GameEngine.activeUnit.side, true);
                    GameEngine.nextState = 14;
                    return;
                }
                if ((GameEngine.actionFlags & 0x400) != 0) {
                    setSides(GameEngine.activeUnit.side, true);
                    GameEngine.nextState = 10;
                    return;
                }
                if (GameCanvas.gameMode != 4 && GameEngine.clock >= GameEngine.periodEnd) {
                    GameEngine.clockRunning = false;
                    GameEngine.holdTimer = 0;
                    GameEngine.holdCount = 0;
                    switch (GameEngine.period) {
                        case 0:
                            GameEngine.clock = GameEngine.periodEnd;
                            // Each period stores its end as game seconds divided by timeScale.
                            // Extra-time periods start the clock at the previous end.
                            GameEngine.periodEnd = 97200 / GameEngine.timeScale;
                            GameCanvas.noticeX = 138;
                            GameCanvas.noticeText = 283;
                            break;
                        case 1:
                            GameEngine.clock = 0;
                            GameEngine.periodEnd = 16200 / GameEngine.timeScale;
                            GameCanvas.noticeX = 224;
                            GameCanvas.noticeText = 281;
                            break;
                        case 2:
                            GameEngine.clock = GameEngine.periodEnd;
                            GameEngine.periodEnd = 32400 / GameEngine.timeScale;
                            GameCanvas.noticeX = 138;
                            GameCanvas.noticeText = 283;
                            break;
                        case 3:
                            GameEngine.period++;
                            setSides(0, false);
                            GameEngine.nextState = 15;
                            GameCanvas.noticeX = 224;
                            GameCanvas.noticeText = 282;
                            ScreenManager.switchScreen(44);
                            return;
                        default:
                            break;
                    }
                    GameEngine.period++;
                    GameEngine.kickoffSide |= 2;
                    GameEngine.nextState = 1;
                    ScreenManager.switchScreen(44);
                    return;
                }
                if ((GameEngine.actionFlags & 0x100) != 0) {
                    setSides(GameEngine.pickedUnit.side, true);
                    GameEngine.nextState = 10;
                    GameEngine.pickedUnit.collisionFlags = 0;
                    GameEngine.pickedUnit = null;
                    return;
                }
                if ((GameEngine.actionFlags & 3) != 0) {
                    setSides(GameEngine.activeUnit.side, true);
                    GameEngine.nextState = 9;
                    return;
                }
                // Bit 16 ball-out triggers a goal kick when the last touch was by side 1 and a
                // corner otherwise; bit 32 mirrors this.
                if ((GameEngine.actionFlags & 0x10) != 0) {
                    if (GameEngine.activeUnit.side != 0) {
                        setSides(0, false);
                        GameEngine.nextState = 7;
                        return;
                    }
                    setSides(1, false);
                    GameEngine.nextState = 6;
                    return;
                }
                if ((GameEngine.actionFlags & 0x20) != 0) {
                    if (GameEngine.activeUnit.side == 0) {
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
                Focus.setFocus(GameEngine.restartX, GameEngine.restartY, 36, true);
                if (GameEngine.stateTimer == 0) {
                    setSides(GameEngine.activeUnit.side, true);
                    if ((GameEngine.actionFlags & 0x200) != 0) {
                        GameEngine.nextState = 14;
                        return;
                    }
                    if ((GameEngine.actionFlags & 0x400) != 0) {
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
                    if (--GameEngine.stateTimer == 2 && (GameEngine.matchFlags & 2) != 0) {
                        GameEngine.cameraState = 8;
                    }
                    return;
                }
                if ((GameEngine.matchFlags & 2) == 0) {
                    GameEngine.nextShooter().setAction(29, true);
                    GameEngine.nextState = 16;
                    return;
                }
                setSides(GameEngine.playerSide, true);
                if (GameEngine.playerSide == 0) {
                    GameEngine.shootoutRound++;
                    if (GameEngine.period == 5) {
                        GameEngine.scores[2] &= ~0xc0000;
                        GameEngine.scores[3] &= ~0xc0000;
                    } else if (GameEngine.shootoutRound == 5) {
                        GameEngine.period++;
                    }
                }
                GameEngine.nextState = 15;
                return;
            case 6:
                switch (GameEngine.subState) {
                    case 0:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            if (GameCanvas.gameMode != 2 && GameEngine.stateTimer == 9) {
                                AppMain.playSound(9, false);
                                return;
                            }
                            break;
                        }
                        if (GameEngine.playerSide == 0) {
                            final int swapX = GameEngine.cameraOffset[0];
                            GameEngine.cameraOffset[0] = GameEngine.destination[0];
                            GameEngine.destination[0] = swapX;
                            final int swapY = GameEngine.cameraOffset[1];
                            GameEngine.cameraOffset[1] = GameEngine.destination[1];
                            GameEngine.destination[1] = swapY;
                            GameEngine.screenId = 213;
                            GameEngine.stateTimer = 45;
                            break update;
                        }
                        GameEngine.subState = 3;
                        return;
                    case 1:
                        // Any input except bit 0x40 ends the hold and sends the camera back early.
                        if (GameEngine.stateTimer != 0 && (GameCanvas.inputHistory[4] & ~0x40) == 0) {
                            if (MathUtil.absValue(GameEngine.destination[0] - GameEngine.focusX) < 113
                                && MathUtil.absValue(GameEngine.destination[1] - GameEngine.focusY) < 113) {
                                GameEngine.stateTimer--;
                                return;
                            }
                            break;
                        }
                        GameEngine.destination[0] = GameEngine.cameraOffset[0];
                        GameEngine.destination[1] = GameEngine.cameraOffset[1];
                        break update;
                    case 2:
                        if (MathUtil.absValue(GameEngine.destination[0] - GameEngine.focusX) < 113
                            && MathUtil.absValue(GameEngine.destination[1] - GameEngine.focusY) < 113) {
                            break update;
                        }
                        break;
                    case 3:
                        if (GameEngine.ballOwner != null) {
                            GameEngine.destination = null;
                            GameEngine.screenId = 113;
                            UnitSprite.sideModes[0] = 66;
                            UnitSprite.sideModes[1] = 66;
                            GameEngine.actionFlags = 0;
                            GameEngine.activeUnit = null;
                            if (GameCanvas.gameMode != 2) {
                                GameEngine.playActive = true;
                            }
                            GameEngine.subState++;
                            return;
                        }
                        break;
                    default:
                        checkStoppage();
                        // Set-piece mode continues until the ball leaves the attacking third.
                        if (Focus.focusX < 10624 && Focus.focusX > -10624
                            || Focus.focusX > 0 && GameEngine.playerSide == 1
                            || Focus.focusX < 0 && GameEngine.playerSide == 0) {
                            GameEngine.nextState = 2;
                        }
                        break;
                }
                return;
            case 7:
                if (Focus.velocityX != 0) {
                    GameEngine.nextState = 2;
                }
                return;
            case 8:
                GameEngine.updateUnits();
                return;
            case 9:
                // A throw-in is over once the ball is back within the touchlines or low enough.
                if (Focus.focusY < 8704 && Focus.focusY > -8704 || Focus.focusZ <= 36) {
                    GameEngine.nextState = 2;
                }
                return;
            case 10:
                switch (GameEngine.subState) {
                    case 0:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameEngine.stateTimer == 9) {
                                AppMain.playSound(9, false);
                                return;
                            }
                            break;
                        }
                        if (GameEngine.playerSide == 0) {
                            final int swapX = GameEngine.cameraOffset[0];
                            GameEngine.cameraOffset[0] = GameEngine.destination[0];
                            GameEngine.destination[0] = swapX;
                            final int swapY = GameEngine.cameraOffset[1];
                            GameEngine.cameraOffset[1] = GameEngine.destination[1];
                            GameEngine.destination[1] = swapY;
                            GameEngine.screenId = 213;
                            GameEngine.stateTimer = 45;
                            break update;
                        }
                        GameEngine.subState = 3;
                        return;
                    case 1:
                        if (GameEngine.stateTimer != 0 && (GameCanvas.inputHistory[4] & ~0x40) == 0) {
                            if (MathUtil.absValue(GameEngine.destination[0] - GameEngine.focusX) < 113
                                && MathUtil.absValue(GameEngine.destination[1] - GameEngine.focusY) < 113) {
                                GameEngine.stateTimer--;
                                return;
                            }
                            break;
                        }
                        GameEngine.destination[0] = GameEngine.cameraOffset[0];
                        GameEngine.destination[1] = GameEngine.cameraOffset[1];
                        break update;
                    case 2:
                        if (MathUtil.absValue(GameEngine.destination[0] - GameEngine.focusX) < 113
                            && MathUtil.absValue(GameEngine.destination[1] - GameEngine.focusY) < 113
                            && GameCanvas.busyState == 0) {
                            if (GameCanvas.gameMode == 3) {
                                GameEngine.startClock = GameEngine.clock;
                            }
                            GameEngine.subState++;
                            return;
                        }
                        break;
                    default:
                        if (GameCanvas.gameMode == 3) {
                            GameEngine.elapsed = GameEngine.clock - GameEngine.startClock;
                        }
                        if (GameEngine.ballOwner != null) {
                            if (GameCanvas.gameMode == 3) {
                                GameEngine.nextState = 12;
                                return;
                            }
                            GameEngine.nextState = 2;
                            return;
                        }
                        computeSideLimit(0);
                        computeSideLimit(1);
                        updateSideFlags(0);
                        updateSideFlags(1);
                        break;
                }
                return;
            case 11:
                GameEngine.nextState = 10;
                return;
            case 12:
                GameEngine.elapsed = GameEngine.clock - GameEngine.startClock;
                if ((Focus.outFlags & 0xc) != 0) {
                    GameEngine.actionFlags |= Focus.outFlags;
                    GameEngine.nextState = 13;
                    return;
                }
                // 球停下、出界或被其他单位触碰时本次练习结束
                if (Focus.velocityX == 0 && Focus.velocityY == 0 && Focus.velocityZ == 0 || Focus.outFlags != 0
                    || GameEngine.ballOwner != null && GameEngine.ballOwner != GameEngine.setPieceTaker
                    || GameEngine.lastTouch != null && GameEngine.lastTouch != GameEngine.setPieceTaker
                    && GameEngine.lastTouch != GameEngine.units[11]) {
                    GameEngine.actionFlags |= Focus.outFlags | 0x4000;
                    GameEngine.nextState = 13;
                }
                return;
            case 13:
                GameEngine.stateTimer--;
                if ((GameEngine.actionFlags & 0xc) == 0 && GameEngine.stateTimer == 2) {
                    GameEngine.cameraState = 8;
                }
                if (GameEngine.stateTimer <= 0) {
                    if ((GameEngine.actionFlags & 0xc) != 0) {
                        ScreenManager.switchScreen(67);
                    } else {
                        GameEngine.attemptCount++;
                    }
                    GameEngine.nextState = 11;
                }
                return;
            case 14:
                if (Focus.velocityX != 0) {
                    GameEngine.destination = null;
                    GameEngine.nextState = 2;
                    return;
                }
                computeSideLimit(0);
                computeSideLimit(1);
                updateSideFlags(0);
                updateSideFlags(1);
                return;
            case 15:
                if (Focus.velocityX != 0) {
                    GameEngine.destination[1] = 0;
                    if (GameEngine.playerSide == 0) {
                        GameEngine.destination[0] = 12416;
                    } else {
                        GameEngine.destination[0] = -12416;
                    }
                }
                // A shootout kick is over when the ball goes out or slows below 28 after being
                // touched.
                if (Focus.outFlags != 0 || GameEngine.lastTouch != null && MathUtil.distance(Focus.velocityX, Focus.velocityY) < 28) {
                    GameEngine.actionFlags |= Focus.outFlags;
                    GameEngine.nextState = 5;
                }
                return;
            case 16:
                // A skip request jumps to the final countdown at step 7 with the timer cleared.
                if (GameEngine.subState <= 7 && (GameCanvas.inputHistory[4] & 0x20) != 0) {
                    GameEngine.stateTimer = 0;
                    GameEngine.subState = 7;
                }
                switch (GameEngine.subState) {
                    case 0:
                        if (MathUtil.distance(GameEngine.followUnit.posX - UnitSprite.exitX, GameEngine.followUnit.posY - UnitSprite.exitY) <= 768) {
                            (GameEngine.destination = new int[2])[0] = GameEngine.followUnit.posX;
                            GameEngine.destination[1] = GameEngine.followUnit.posY + 2810;
                            GameEngine.followUnit = null;
                            GameEngine.stateTimer = 72;
                            GameEngine.subState = 7;
                            return;
                        }
                        return;
                    case 1:
                        if (MathUtil.distance(GameEngine.followUnit.posX - GameEngine.focusX, GameEngine.followUnit.posY - GameEngine.focusY) <= 768) {
                            GameEngine.stateTimer = 36;
                            GameEngine.subState = 7;
                            return;
                        }
                        return;
                    case 2:
                    case 4:
                    case 6:
                        if (MathUtil.distance(GameEngine.followUnit.posX - GameEngine.focusX, GameEngine.followUnit.posY - GameEngine.focusY) <= 768) {
                            GameEngine.stateTimer = 18;
                            break;
                        }
                        return;
                    case 3:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            return;
                        }
                        GameEngine.followUnit = GameEngine.findUnit(0, GameEngine.followUnit.roleFlags, true, true);
                        break;
                    case 5:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            return;
                        }
                        GameEngine.followUnit = GameEngine.findUnit(0, 254, true, true);
                        break;
                    case 7:
                        if (GameEngine.stateTimer != 0) {
                            GameEngine.stateTimer--;
                            return;
                        }
                        AppMain.stopMusic();
                        if (GameCanvas.gameMode == 5) {
                            ScreenManager.switchScreen(48);
                            break;
                        }
                        ScreenManager.switchScreen(45);
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        // Every state case that breaks instead of returning lands here and advances subState by
        // one; a case that must stay on its step has to return.
        GameEngine.subState++;
    }
}
