/**
 * Drives one unit's per-state behaviour; each method sets steering, speeds or requests a new
 * action on the single unit passed to the constructor, and reads shared state from GameEngine,
 * Focus and UnitSprite statics.
 */
public final class UnitStateHandler {

    /** The unit this handler drives. */
    public UnitSprite unit;

    /**
     * Every state method reads and writes through this reference straight away and none checks it
     * for null, so it must be set before any of them runs.
     */
    public UnitStateHandler(UnitSprite unit) {
        this.unit = unit;
    }

    /**
     * Because setPieceAngle is a shared static, the angle chosen here is visible to any later
     * reader. Worked case: with flags 16 and 64 both set, 80 becomes -80, and the mask turns it
     * into 176.
     */
    final void placeForCorner() {
        // Entering a spawn state: the unit starts 512 units from the focus point, stopped, with a
        // behaviour mask of 96.
        unit.behaviourMask = 96;
        unit.velX = 0;
        unit.velY = 0;
        if ((GameEngine.gameFlags & 16) != 0) {
            UnitSprite.setPieceAngle = 80;
        } else {
            UnitSprite.setPieceAngle = 48;
        }
        if ((GameEngine.gameFlags & 64) != 0) {
            UnitSprite.setPieceAngle = -UnitSprite.setPieceAngle;
        }
        // Without the mask, a negated angle would stay negative when passed to the trig calls.
        // With it, -48 becomes 208 and -80 becomes 176.
        UnitSprite.setPieceAngle &= 255;
        // The unit is offset from the focus by 512 times the trig value, shifted right by 8,
        // against the chosen angle. updateDistance runs only after both coordinates have been
        // written.
        unit.posX = Focus.focusX - (512 * MathUtil.cosine(UnitSprite.setPieceAngle) >> 8);
        unit.posY = Focus.focusY - (512 * MathUtil.sine(UnitSprite.setPieceAngle) >> 8);
        unit.updateDistance();
    }

    /**
     * Unlike the other placement methods, this one leaves behaviourMask untouched. Flag 16 picks
     * the side of the focus (960 left or 960 right) and, with it, setPieceAngle 0 or 128. The y
     * coordinate always copies the focus.
     */
    final void placeForGoalKick() {
        unit.velX = 0;
        unit.velY = 0;
        if ((GameEngine.gameFlags & 16) != 0) {
            unit.posX = Focus.focusX - 960;
            UnitSprite.setPieceAngle = 0;
        } else {
            unit.posX = Focus.focusX + 960;
            UnitSprite.setPieceAngle = 128;
        }
        unit.posY = Focus.focusY;
        unit.updateDistance();
    }

    /**
     * Side 0 stands at x -160 with heading 0, and side 1 stands at x 160 with heading 128, which
     * is half of the 0..255 angle range. Both sides sit on y 0.
     */
    final void placeForKickOff() {
        unit.behaviourMask = -1;
        unit.velX = 0;
        unit.velY = 0;
        if (unit.side == 0) {
            unit.posX = -160;
            unit.heading = 0;
        } else {
            unit.posX = 160;
            unit.heading = 128;
        }
        unit.posY = 0;
        unit.updateDistance();
    }

    /**
     * The position is set first because both facePoint calls below take unit.posX and unit.posY as
     * their base. That way the facing target is 256 above or below the new spot, not the old one.
     */
    final void placeForThrowIn() {
        unit.behaviourMask = -1;
        unit.velX = 0;
        unit.velY = 0;
        unit.posX = Focus.focusX;
        unit.posY = Focus.focusY;
        unit.updateDistance();
        // This makes the unit the shared focus unit with focusZ 512, so code that reads Focus sees
        // this unit from now on.
        Focus.focusUnit = unit;
        Focus.focusZ = 512;
        // The same flag 2 test decides both the stored heading (+64 or -64) and the direction of
        // the point faced.
        if ((GameEngine.gameFlags & 2) != 0) {
            unit.heading = 64;
        } else {
            unit.heading = -64;
        }
        if ((GameEngine.gameFlags & 2) != 0) {
            Steering.facePoint(unit, unit.posX, unit.posY + 256);
        } else {
            Steering.facePoint(unit, unit.posX, unit.posY - 256);
        }
    }

    /**
     * Decision order matters: the player unit, then any unit other than the possessor, hand off at
     * once; only the possessor runs the threat-driven tree below.
     */
    final void playOnBall() {
        if (GameEngine.controlledUnit == unit) {
            unit.requestAction(0, true);
            return;
        }
        if (GameEngine.possessor != unit) {
            // Non-possessor units request 16 when their side is active and 17 otherwise; the same
            // split recurs in several methods below.
            if (GameEngine.ownSide == unit.side) {
                unit.requestAction(16, true);
            } else {
                unit.requestAction(17, true);
            }
            return;
        }
        // State 3 clears the target speed and state 9 does nothing, both before the cooldown is
        // advanced.
        if (GameEngine.currentState == 3) {
            unit.targetSpeed = 0;
            return;
        }
        if (GameEngine.currentState == 9) {
            return;
        }
        // The cooldown goes up once per call on the possessor path. Negative values hold the
        // decision tree back until they reach zero, unless threat bit 256 is set.
        unit.cooldown++;
        int threatFlags = unit.getThreatFlags();
        // sideUnitFlag is 1 only when the side has a pass target and that target is some other
        // unit, never the possessor itself.
        int sideUnitFlag = 0;
        if (GameEngine.passTargets[unit.side] != null && GameEngine.passTargets[unit.side] != unit) {
            sideUnitFlag = 1;
        }
        // Side 0 never enters the tree, and neither does a unit whose cooldown is negative without
        // threat bit 256. Both go straight to the speed and steering code below.
        if ((unit.cooldown >= 0 || (threatFlags & 256) != 0) && unit.side != 0) {
            // When cooldown reaches 8388607 or more (see the flagsMask 4 branch below), belowCap
            // is false: tries drops to 1 and all three permissions stay true. Otherwise the threat
            // bits gate them. Example: threatFlags of 64 alone gives canTryFirst false, canTryLong
            // true and canTryAlt true.
            boolean belowCap = unit.cooldown < 8388607;
            int tries = belowCap ? 2 : 1;
            boolean canTryFirst = true;
            boolean canTryLong = true;
            boolean canTryAlt = true;
            if (belowCap) {
                if ((threatFlags & 256) == 0) {
                    canTryFirst = false;
                }
                if ((threatFlags & 32) != 0) {
                    canTryLong = false;
                }
                if ((threatFlags & 64) == 0) {
                    canTryAlt = false;
                }
            }
            // Because of the else-if chain, only the branch for the lowest of bits 1, 2, 4, 8 and
            // 16 runs. If every try in that branch fails, control falls to the movement code, not
            // to another branch.
            if ((threatFlags & 1) != 0) {
                if (canTryFirst && unit.autopilot.loftToBestCell(16, false)) {
                    return;
                }
                // In this branch passTo comes before passIntoSpace and receives belowCap. In the
                // bit 2, 4 and 8 branches, passIntoSpace comes first and passTo receives true.
                if (sideUnitFlag != 0 && (unit.autopilot.passTo(GameEngine.passTargets[unit.side], 0, 398, belowCap, 16) || unit.autopilot.passIntoSpace(GameEngine.passTargets[unit.side], true, 16))) {
                    return;
                }
                // findPassTarget is asked for a fallback receiver only after the side's own pass
                // target has been tried. A null result skips both pass attempts.
                final UnitSprite nearest = unit.autopilot.findPassTarget(0, 398, true, true);
                if (nearest != null && (unit.autopilot.passTo(nearest, 0, 398, belowCap, 16) || unit.autopilot.passIntoSpace(nearest, true, 16))) {
                    return;
                }
            } else if ((threatFlags & 2) != 0) {
                if (sideUnitFlag != 0 && (unit.autopilot.passIntoSpace(GameEngine.passTargets[unit.side], true, 16) || unit.autopilot.passTo(GameEngine.passTargets[unit.side], 0, 398, true, 16))) {
                    return;
                }
                final UnitSprite nearest = unit.autopilot.findPassTarget(0, 398, true, true);
                if (nearest != null) {
                    if (unit.autopilot.passIntoSpace(nearest, true, 16)) {
                        return;
                    }
                    if (canTryAlt && unit.autopilot.playOneTwo(nearest, true, 16)) {
                        return;
                    }
                }
                // The short open-mate pass (0, two tries) has no permission check. The 1100
                // variant that follows uses the computed tries count.
                if (unit.autopilot.passToOpenMate(0, 398, 2, 16)) {
                    return;
                }
                if (canTryAlt && unit.autopilot.passToOpenMate(1100, 398, tries, 16)) {
                    return;
                }
                // The long move also needs speed (speed) 55 or more and a velocity sign that matches
                // the side (the XOR holds for side 1 with velX >= 0, or side 0 with velX < 0).
                if (canTryLong && unit.speed >= 55 && (unit.side == 1 ^ unit.velX < 0) && unit.autopilot.passToOpenMate(1100, 398, 1, 16)) {
                    return;
                }
            } else if ((threatFlags & 4) != 0) {
                // This branch opens with tryLongBall, but only when the side has a cross target
                // other than this unit.
                if (GameEngine.crossTargets[unit.side] != null && GameEngine.crossTargets[unit.side] != unit && unit.autopilot.tryLongBall(16)) {
                    return;
                }
                if (sideUnitFlag != 0 && (unit.autopilot.passIntoSpace(GameEngine.passTargets[unit.side], true, 16) || unit.autopilot.passTo(GameEngine.passTargets[unit.side], 0, 398, true, 16))) {
                    return;
                }
                final UnitSprite nearest = unit.autopilot.findPassTarget(0, 398, true, true);
                if (nearest != null) {
                    if (unit.autopilot.passIntoSpace(nearest, true, 16)) {
                        return;
                    }
                    if (canTryAlt && unit.autopilot.playOneTwo(nearest, true, 16)) {
                        return;
                    }
                }
                if (unit.autopilot.passToOpenMate(0, 398, 2, 16)) {
                    return;
                }
                if (canTryAlt && unit.autopilot.passToOpenMate(1100, 398, tries, 16)) {
                    return;
                }
            } else if ((threatFlags & 8) != 0) {
                if (sideUnitFlag != 0 && (unit.autopilot.passIntoSpace(GameEngine.passTargets[unit.side], true, 16) || unit.autopilot.passTo(GameEngine.passTargets[unit.side], 0, 398, true, 16))) {
                    return;
                }
                final UnitSprite nearest = unit.autopilot.findPassTarget(0, 398, true, true);
                if (nearest != null) {
                    if (unit.autopilot.passIntoSpace(nearest, true, 16)) {
                        return;
                    }
                    // Here playOneTwo is not gated by canTryAlt, unlike in the bit 2 and bit 4
                    // branches.
                    if (unit.autopilot.playOneTwo(nearest, true, 16)) {
                        return;
                    }
                }
                if (unit.autopilot.passToOpenMate(0, 398, 2, 16)) {
                    return;
                }
                // In this branch the 1100 open-mate pass depends on canTryLong rather than
                // canTryAlt. The shot after it also needs stats[3] of at least 12.
                if (canTryLong && unit.autopilot.passToOpenMate(1100, 398, tries, 16)) {
                    return;
                }
                if (canTryAlt && unit.stats[3] >= 12 && unit.autopilot.shootRandom(true, 1024, 16)) {
                    return;
                }
            } else if ((threatFlags & 16) != 0) {
                // This branch shoots first, with bias 0. Its passTo call uses 1100 as the second
                // argument, where the other branches use 0.
                if (unit.autopilot.shootRandom(true, 0, 16)) {
                    return;
                }
                if (canTryAlt && unit.autopilot.considerSidestep()) {
                    return;
                }
                if (sideUnitFlag != 0 && (unit.autopilot.passIntoSpace(GameEngine.passTargets[unit.side], true, 16) || unit.autopilot.passTo(GameEngine.passTargets[unit.side], 1100, 398, true, 16))) {
                    return;
                }
                final UnitSprite nearest = unit.autopilot.findPassTarget(0, 398, true, true);
                if (nearest != null && unit.autopilot.passIntoSpace(nearest, true, 16)) {
                    return;
                }
                // The last shot, with bias -1, runs when canTryLong holds, or when the unit is
                // beyond |x| 10624 while also inside |y| 2345.
                if ((canTryLong || (MathUtil.absValue(unit.posX) > 10624 && MathUtil.absValue(unit.posY) < 2345)) && unit.autopilot.shootRandom(true, -1, 16)) {
                    return;
                }
            }
        }
        // A probe point about nine trig units ahead along the heading; when it falls outside the
        // 13440 x 8704 field, or threat bit 64 is set, the target speed is 83 rather than 111.
        int txBase = 9 * MathUtil.cosine(unit.heading);
        int tyBase = 9 * MathUtil.sine(unit.heading);
        final boolean inBounds = MathUtil.absValue(unit.posX + txBase) <= 13440 && MathUtil.absValue(unit.posY + tyBase) <= 8704;
        if (!inBounds || (threatFlags & 64) != 0) {
            unit.targetSpeed = 83;
        } else {
            unit.targetSpeed = 111;
        }
        // A successful evade keeps the target speed chosen above and skips the steering below.
        if (unit.autopilot.avoidObstacles()) {
            return;
        }
        // Bit 4 of flagsMask stops the unit and turns it to face a goal point or a receiver
        // instead of moving it.
        if ((unit.flagsMask & 4) != 0) {
            unit.targetSpeed = 0;
            if ((threatFlags & 16) != 0) {
                if (unit.side == 0) {
                    Steering.facePoint(unit, 13440, 0);
                } else {
                    Steering.facePoint(unit, -13440, 0);
                }
            } else {
                if (sideUnitFlag != 0) {
                    Steering.faceUnit(unit, GameEngine.passTargets[unit.side]);
                } else {
                    Steering.faceUnit(unit, unit.autopilot.findPassTarget(1100, 398, false, false));
                }
            }
            // With the cooldown set to 8388607, the increment on the next call gives 8388608. That
            // makes belowCap false, so that call runs with one try and no permission gates.
            unit.cooldown = 8388607;
            return;
        }
        // The side's candidate is given the difference between the side's stored point and its own
        // position. Every other unit is given unit.dx and unit.dy.
        unit.turnMode = 2;
        if (GameEngine.candidates[unit.side] == unit) {
            Steering.setWaypoint(unit, GameEngine.sideScores[unit.side][0] - unit.posX, GameEngine.sideScores[unit.side][1] - unit.posY, false, false);
        } else {
            Steering.setWaypoint(unit, unit.dx, unit.dy, false, false);
        }
    }

    /**
     * The status bit 1 check comes before the controlled-unit check, so such a unit requests 32
     * even while it is under control.
     */
    final void chaseBall() {
        if ((unit.status & 1) != 0) {
            unit.requestAction(32, true);
            return;
        }
        if (GameEngine.controlledUnit == unit) {
            unit.requestAction(2, true);
            return;
        }
        // A return pass that starts ends the call before any stop, chase or shot is considered.
        if (unit.autopilot.playReturnPass()) {
            return;
        }
        // A successful tryStopBall(13) ends the method through the empty branch.
        if (unit.autopilot.tryStopBall(13)) {
        } else if (GameEngine.candidates[unit.side] != unit) {
            if (GameEngine.ownSide == unit.side) {
                unit.requestAction(16, true);
            } else {
                unit.requestAction(17, true);
            }
        } else if (!unit.autopilot.followRun()) {
            // Proceed when there is no last toucher, it is on our side, or the side's delay
            // from sideTables[side][9] has passed since the last touch.
            if (GameEngine.lastToucher == null || GameEngine.lastToucher.side == unit.side || UnitSprite.lastKickFrame + GameEngine.sideTables[unit.side][9] <= GameCanvas.frameCounter) {
                // An active opposing possessor with flagsMask bit 2 makes the unit request 14
                // before any shot or pass is tried.
                if (GameEngine.possessor != null && GameEngine.possessor.side != unit.side && !GameEngine.possessor.inactive && (GameEngine.possessor.flagsMask & 2) != 0) {
                    unit.requestAction(14, true);
                    return;
                }
                // As in playOnBall, only units on side 1 try to shoot or pass here. Side 0 goes
                // straight to the waypoint below.
                if (unit.side != 0) {
                    int threatFlags;
                    // The assignment sits in the left operand of ||, which always runs. So
                    // threatFlags is set before the check on bit 256 below reads it, even if the
                    // first part of the test fails.
                    if (((threatFlags = unit.getThreatFlags()) & 16) != 0 || (Focus.focusZ >= 142 && (threatFlags & 8) != 0)) {
                        int bias;
                        // Bit 16 shoots with bias -1. Otherwise the shot here comes from bit 8
                        // with focusZ at least 142, and uses bias 0.
                        if ((threatFlags & 16) != 0) {
                            bias = -1;
                        } else {
                            bias = 0;
                        }
                        if (unit.autopilot.shootRandom(true, bias, 16)) {
                            return;
                        }
                    }
                    if ((threatFlags & 256) != 0 && unit.autopilot.loftToBestCell(16, false)) {
                        return;
                    }
                    // The pass range grows with the focus height. For example, focusZ 500 asks
                    // passToOpenMate for range 756.
                    if (Focus.focusZ > 428 && unit.autopilot.passToOpenMate(Focus.focusZ + 256, 256, 1, 16)) {
                        return;
                    }
                }
                // Reached only when no try above returned: steer to the side position with phase 2
                // and target speed 111.
                Steering.setWaypoint(unit, GameEngine.sideScores[unit.side][0], GameEngine.sideScores[unit.side][1], true, true);
                unit.turnMode = 2;
                unit.targetSpeed = 111;
            }
        }
    }

    final void waitForGoalKick() {
        // With no last toucher this state does nothing, and the unit stays in it.
        if (GameEngine.lastToucher == null) {
            return;
        }
        // Status bit 1 is checked before the side test, so such a unit requests 32 whichever side
        // is active.
        if ((unit.status & 1) != 0) {
            unit.requestAction(32, true);
        } else if (GameEngine.ownSide == unit.side) {
            unit.requestAction(16, true);
        } else {
            unit.requestAction(17, true);
        }
    }

    /**
     * Hand-offs are checked in order: controlled unit requests 2, the side's candidate requests
     * 15, and the inactive side requests 17. A successful followRun ends the call. Only then does
     * positioning run.
     */
    final void supportAttack() {
        if (GameEngine.controlledUnit == unit) {
            unit.requestAction(2, true);
        } else if (GameEngine.candidates[unit.side] == unit) {
            unit.requestAction(15, true);
        } else if (GameEngine.ownSide != unit.side) {
            unit.requestAction(17, true);
        } else if (!unit.autopilot.followRun()) {
            // cellIndex packs a row and a 5-bit column: low 5 bits are the column (0..31), and the
            // rest (& -32) is the row base, i.e. 32 cells per row.
            final int baseColumn = GameEngine.offsideColumns[unit.side];
            // Example: cellIndex 70 gives column 6 and rowBase 64.
            final int column = unit.cellIndex & 31;
            final int rowBase = unit.cellIndex & -32;
            int step;
            // slotOffset of zero steps one column back, anything else one column forward.
            if (unit.slotOffset == 0) {
                step = -1;
            } else {
                step = 1;
            }
            // Once past its side's limit (side 0 beyond it to the right, side 1 to the left), the
            // unit goes to the slot next to the offside column.
            if ((unit.side == 0 && unit.posX > GameEngine.offsideLines[unit.side]) || (unit.side == 1 && unit.posX < GameEngine.offsideLines[unit.side])) {
                // The target stays in the unit's own row, next to the offside column. With rowBase
                // 64, baseColumn 20 and step -1, the cell is 83.
                Steering.setWaypointToCell(unit, rowBase + baseColumn + step, false);
                unit.targetSpeed = 111;
                unit.behaviourFlags = 1;
            } else {
                // A unit holding a goal cell heads for its goal slot; once on the slot it switches
                // to target speed 33 and behaviour flag 4.
                if (GameEngine.supportRunners[0] == unit || GameEngine.supportRunners[1] == unit) {
                    int goalSlot;
                    if (GameEngine.supportRunners[0] == unit) {
                        goalSlot = GameEngine.targetCells[0];
                    } else {
                        goalSlot = GameEngine.targetCells[1];
                    }
                    if (unit.cellIndex != goalSlot) {
                        Steering.setWaypointToCell(unit, goalSlot, true);
                        // This reads GameEngine.cellX and cellY as they stand after
                        // setWaypointToCell. Speed 83 needs all three conditions; any one failing
                        // gives 111.
                        if (MathUtil.distance(GameEngine.cellX - unit.posX, GameEngine.cellY - unit.posY) < 1280 && GameEngine.crossTargets[unit.side] == null && GameEngine.currentFocus.targetSpeed != 111) {
                            unit.targetSpeed = 83;
                        } else {
                            unit.targetSpeed = 111;
                        }
                        unit.behaviourFlags = 1;
                    } else {
                        unit.targetSpeed = 33;
                        unit.behaviourFlags = 4;
                    }
                } else if ((unit.status & 192) != 0 && GameEngine.possessor != null) {
                    // Index -1 means the unit has no grid cell; indexing the grid arrays with it
                    // would throw, so it returns first.
                    if (unit.cellIndex == -1) {
                        return;
                    }
                    int gridIndex = unit.cellIndex;
                    boolean crossRow = false;
                    int scanStep;
                    // The scan runs opposite to step: slotOffset of zero scans forward along the row.
                    if (unit.slotOffset == 0) {
                        scanStep = 1;
                    } else {
                        scanStep = -1;
                    }
                    // The row scan is skipped when the unit's column is already the slot next to
                    // the offside column.
                    if (column != baseColumn + step) {
                        int scanEnd;
                        // The loop stops before it reaches scanEnd, so that end cell (column 31
                        // for side 0, column 0 for side 1) is never examined.
                        if (unit.side == 0) {
                            scanEnd = rowBase + 32 - 1;
                        } else {
                            scanEnd = rowBase;
                        }
                        int limit;
                        if (GameEngine.crossTargets[unit.side] != null) {
                            // Cell x is column * 896 - 14336. Column 28, for example, gives 10752:
                            // past the 10624 limit but within 12032, so it counts only when the
                            // side has a cross target.
                            limit = 12032;
                        } else {
                            limit = 10624;
                        }
                        for (int i = unit.cellIndex; scanEnd != i; i += scanStep) {
                            final int cellX = (i & 31) * 896 - 14336;
                            if (i != unit.cellIndex && GameEngine.occupancy[i] <= 0 && (cellX <= limit || unit.side != 0) && (cellX >= -limit || unit.side != 1)) {
                                int rankA;
                                int rankB;
                                int columnA;
                                int columnB;
                                // For side 0, a cell wins if its influence beats the unit's own
                                // cell and its column is greater than baseColumn - 4. Side 1 swaps
                                // both comparisons. The first free cell that passes wins, because
                                // of the break.
                                if (unit.side == 0) {
                                    rankA = GameEngine.influenceMap[i];
                                    rankB = GameEngine.influenceMap[unit.cellIndex];
                                    columnA = (i & 31);
                                    columnB = baseColumn - 4;
                                } else {
                                    rankA = GameEngine.influenceMap[unit.cellIndex];
                                    rankB = GameEngine.influenceMap[i];
                                    columnA = baseColumn + 4;
                                    columnB = (i & 31);
                                }
                                if (rankA > rankB && columnA > columnB) {
                                    gridIndex = i;
                                    crossRow = false;
                                    break;
                                }
                            }
                        }
                    }
                    int start;
                    int end;
                    // Addition binds tighter than the shift, so the index is (slotOffset +
                    // typeIndex) * 2 + 1. For example, slotOffset 1 and typeIndex 3 read entry 9.
                    if (UnitSprite.formationOffsets[(unit.slotOffset + unit.typeIndex << 1) + 1] > 0) {
                        // Indices count from column, not from rowBase, so the scan covers rows 1
                        // to 7 or rows 8 to 14 of that column. The end index itself is never
                        // tested.
                        start = column + 32;
                        end = column + 256;
                    } else {
                        start = column + 256;
                        end = column + 512 - 32;
                    }
                    for (int i = start; end != i; i += 32) {
                        // The XOR flips the comparison by side. Side 0 wants higher influence than
                        // the current pick and side 1 wants lower. A match replaces any pick from
                        // the row scan and sets crossRow.
                        if (i != unit.cellIndex && GameEngine.occupancy[i] <= 0 && GameEngine.influenceMap[i] != GameEngine.influenceMap[gridIndex]
                                && ((GameEngine.influenceMap[i] > GameEngine.influenceMap[gridIndex]) ^ unit.side != 0)) {
                            gridIndex = i;
                            crossRow = true;
                            break;
                        }
                    }
                    // If neither scan found a cell, the unit keeps its cell and takes behaviour
                    // flag 4 instead of a new waypoint.
                    if (gridIndex != unit.cellIndex) {
                        Steering.setWaypointToCell(unit, gridIndex, crossRow);
                        unit.behaviourFlags = 1;
                    } else {
                        unit.behaviourFlags = 4;
                    }
                    // Target speed 83 only without a reserve and within 1280 of the side limit on the
                    // unit's own side of it.
                    if (GameEngine.crossTargets[unit.side] == null && ((unit.side != 0 || unit.posX >= GameEngine.offsideLines[unit.side] - 1280) && (unit.side != 1 || unit.posX <= GameEngine.offsideLines[unit.side] + 1280))) {
                        unit.targetSpeed = 83;
                    } else {
                        unit.targetSpeed = 111;
                    }
                } else {
                    int goalX;
                    // The waypoint x is a formation line chosen by status bit 4, then bit 16,
                    // otherwise the unit's home x. The y is always homeY.
                    if ((unit.status & 4) != 0) {
                        goalX = GameEngine.formationLines[unit.side][1];
                    } else if ((unit.status & 16) != 0) {
                        goalX = GameEngine.formationLines[unit.side][2];
                    } else {
                        goalX = unit.homeX;
                    }
                    Steering.setWaypoint(unit, goalX, unit.homeY, true, true);
                    // Within 1280 of that point the unit slows to 33 with flags 9; farther away it
                    // runs at 83 with flags 1.
                    if (MathUtil.distance(goalX - unit.posX, unit.homeY - unit.posY) < 1280) {
                        unit.behaviourFlags = 9;
                        unit.targetSpeed = 33;
                    } else {
                        unit.behaviourFlags = 1;
                        unit.targetSpeed = 83;
                    }
                }
            }
        }
    }

    /**
     * Order matters here: controlled unit, then side candidate, then active side all hand off.
     * Only units of the inactive side mark or return home.
     */
    final void defendAndMark() {
        if (GameEngine.controlledUnit == unit) {
            unit.requestAction(1, true);
            return;
        }
        if (GameEngine.candidates[unit.side] == unit) {
            unit.requestAction(14, true);
            return;
        }
        if (GameEngine.ownSide == unit.side) {
            unit.requestAction(16, true);
            return;
        }
        if (unit.markingPartner != null) {
            // The marking waypoint is recomputed only on every fourth frame. The clamp at the end
            // of the method still runs and re-issues the waypoint on each call.
            if ((GameCanvas.frameCounter & 3) == 0) {
                int aimX;
                int aimY;
                // When chasing the other side's leader, the stored side position is used rather than the
                // unit's live position.
                if (unit.markingPartner == GameEngine.candidates[1 - unit.side]) {
                    aimX = GameEngine.sideScores[1 - unit.side][0];
                    aimY = GameEngine.sideScores[1 - unit.side][1];
                    unit.targetSpeed = GameEngine.sideTables[unit.side][4];
                } else {
                    aimX = unit.markingPartner.posX;
                    aimY = unit.markingPartner.posY;
                    // The match applies for side 1 when it is at or right of its partner, and for
                    // side 0 when it is left of it. Example: partner speed 20 and table value 60
                    // give 33.
                    if (GameEngine.crossTargets[1 - unit.side] == null && ((unit.side == 1) == (unit.posX >= unit.markingPartner.posX))) {
                        unit.targetSpeed = MathUtil.min(MathUtil.max(unit.markingPartner.speed, 33), GameEngine.sideTables[unit.side][4]);
                    } else {
                        unit.targetSpeed = GameEngine.sideTables[unit.side][4];
                    }
                }
                int goalEdgeX;
                if (unit.side == 0) {
                    goalEdgeX = -13440;
                } else {
                    goalEdgeX = 13440;
                }
                // The aim point is pushed toward (goalEdgeX, 0) by getSpeed units. Example: side
                // 0, aim (0, 0), speed 300 gives dx -13440 and hypot 13440, so the waypoint is
                // (-300, 0).
                int dx = goalEdgeX - aimX;
                final int dy = 0 - aimY;
                final int hypot = MathUtil.distance(dx, dy);
                final int speed = unit.getSpeed();
                dx = dx * speed / hypot;
                final int offsetY = dy * speed / hypot;
                Steering.setWaypoint(unit, aimX + dx, aimY + offsetY, true, true);
                unit.behaviourFlags = 1;
            }
        } else {
            // With no partner, state 6 hands off with action 30 before the home waypoint is set.
            if (GameEngine.currentState == 6) {
                unit.requestAction(30, true);
                return;
            }
            Steering.setWaypoint(unit, unit.homeX, unit.homeY, true, true);
            // Slow homing (33, flags 9) needs all three: no opposing cross target, home within
            // 2560, and a focus x different from the other side's offside line.
            if (GameEngine.crossTargets[1 - unit.side] == null && MathUtil.distance(unit.homeX - unit.posX, unit.homeY - unit.posY) <= 2560 && Focus.focusX != GameEngine.offsideLines[1 - unit.side]) {
                unit.targetSpeed = 33;
                unit.behaviourFlags = 9;
            } else {
                unit.targetSpeed = GameEngine.sideTables[unit.side][4];
                unit.behaviourFlags = 1;
            }
        }
        // The steering x is clamped to 12032 toward the side's own edge, and the clamp forces
        // behaviour flag 1.
        int steerX = unit.targetX;
        // This re-issues the waypoint from unit.targetX and unit.targetY, so both marking and
        // homing paths finish here.
        if (unit.side == 0 && steerX < -12032) {
            steerX = -12032;
            unit.behaviourFlags = 1;
        } else if (unit.side == 1 && steerX > 12032) {
            steerX = 12032;
            unit.behaviourFlags = 1;
        }
        Steering.setWaypoint(unit, steerX, unit.targetY, true, true);
    }

    final void recoverThenRejoin() {
        // The decrement comes before the test, so a cooldown of 1 hands off on this call. A
        // cooldown already at zero or below hands off as well, and keeps going further negative.
        unit.cooldown--;
        if (unit.cooldown <= 0) {
            if ((unit.status & 1) != 0) {
                unit.requestAction(32, true);
            } else if (GameEngine.controlledUnit == unit) {
                unit.requestAction(1, true);
            } else {
                unit.requestAction(17, true);
            }
        }
    }

    final void takeCorner() {
        // The kick can come no earlier than one call after the cooldown reaches zero. If
        // unitsTooClose is non-zero, nothing changes, so the next call tries again.
        if (unit.cooldown != 0) {
            unit.cooldown--;
            return;
        }
        // After the cooldown ends, nothing happens until subState reaches 3; then kick 4 is
        // set if unitsTooClose is clear.
        if (GameEngine.subState < 3) {
            return;
        }
        if (UnitSprite.unitsTooClose == 0) {
            unit.requestKick(4);
        }
    }

    final void takeKickOff() {
        // The countdown uses one call per step, and the three masks are re-read on each later call
        // until all are clear.
        if (unit.cooldown != 0) {
            unit.cooldown--;
            return;
        }
        // Any of the three position masks blocks the turn; the turn arguments are mirrored in sign per
        // side.
        if (UnitSprite.unitsBeyondLine != 0 || UnitSprite.unitsTooClose != 0 || UnitSprite.unitsOutOfBounds != 0) {
            return;
        }
        if (unit.side == 0) {
            unit.autopilot.setVelocityTo(38, 94);
        } else {
            unit.autopilot.setVelocityTo(-38, -94);
        }
    }

    final void receiveKickOff() {
        // Bit 4 of flagsMask requests 13 and sets the engine's next state to 2. Otherwise the
        // first call with a last toucher sets cooldown to 1, so the speed-up branch runs once.
        if ((unit.flagsMask & 4) != 0) {
            unit.requestAction(13, true);
            GameEngine.nextState = 2;
        } else if (unit.cooldown == 0 && GameEngine.lastToucher != null) {
            unit.cooldown = 1;
            unit.behaviourFlags = 1;
            unit.targetSpeed = 83;
        }
        // The waypoint to the focus and the pass-target registration happen on every call.
        // playOnBall reads passTargets for sideUnitFlag.
        Steering.setWaypoint(unit, Focus.focusX, Focus.focusY, true, false);
        GameEngine.passTargets[unit.side] = unit;
    }

    final void takeThrowIn() {
        if (unit.cooldown != 0) {
            unit.cooldown--;
            // Because of the decrement first, a cooldown of 20 gives no attempt on the first two
            // calls (19, then 18), and the optional throw is first tried at 17. A failed try falls
            // through to facing a receiver.
            if (unit.cooldown < 18 && UnitSprite.unitsTooClose == 0) {
                if (unit.autopilot.throwTo(null, true, 29)) {
                    return;
                }
            }
            Steering.faceUnit(unit, unit.autopilot.findPassTarget(528, 199, false, false));
            return;
        }
        // Once the cooldown is zero, the throw is made with false as the second argument. A
        // non-zero unitsTooClose defers it to a later call.
        if (UnitSprite.unitsTooClose == 0) {
            unit.autopilot.throwTo(null, false, 29);
        }
    }

    final void moveClearForThrowIn() {
        if (GameEngine.currentState == 2) {
            unit.requestAction(16, true);
            return;
        }
        // Without a trailing unit, the unit gets waypoint (0, 0) with both flags false and skips
        // the control hand-over below.
        if (GameEngine.trailingUnit == null) {
            Steering.setWaypoint(unit, 0, 0, false, false);
            return;
        }
        int posx = unit.posX;
        int posy = unit.posY;
        boolean moved = false;
        // The XOR is true when the trailing unit and this unit are on the same side of the focus
        // in x. The unit then moves 768 to the other side. A unit exactly at focusX does not move.
        if ((GameEngine.trailingUnit.posX > Focus.focusX) ^ unit.posX < Focus.focusX) {
            if (unit.posX < Focus.focusX) {
                moved = true;
                posx = Focus.focusX + 768;
            } else if (unit.posX > Focus.focusX) {
                moved = true;
                posx = Focus.focusX - 768;
            }
        }
        if (Focus.focusY > 0) {
            if ((GameEngine.trailingUnit.posY > Focus.focusY - 2560) ^ unit.posY < Focus.focusY - 2560) {
                if (unit.posY > Focus.focusY - 2560) {
                    moved = true;
                    posy = Focus.focusY - 3840;
                } else if (unit.posY < Focus.focusY - 2560) {
                    moved = true;
                    posy = Focus.focusY - 1280;
                }
            }
        } else if ((GameEngine.trailingUnit.posY > Focus.focusY + 2560) ^ unit.posY < Focus.focusY + 2560) {
            if (unit.posY < Focus.focusY + 2560) {
                moved = true;
                posy = Focus.focusY + 3840;
            } else if (unit.posY > Focus.focusY + 2560) {
                moved = true;
                posy = Focus.focusY + 1280;
            }
        }
        // With no move, the waypoint from an earlier call stays in place.
        if (moved) {
            Steering.setWaypoint(unit, posx, posy, true, true);
        }
        // Only side 0 can take over control here, and only once its cooldown has run out. The old
        // controlled unit requests 26 before this unit replaces it and requests 6.
        if (unit.side == 0) {
            if (unit.cooldown != 0) {
                unit.cooldown--;
                return;
            }
            if ((GameCanvas.inputHistory[4] & 393216) != 0) {
                GameEngine.controlledUnit.requestAction(26, false);
                GameEngine.controlledUnit = unit;
                unit.requestAction(6, true);
            }
        }
    }

    final void getOpenForThrowIn() {
        // Any out flag sends the unit straight to 16. Without a possessor there is nothing to aim
        // from, so the call ends.
        if (Focus.outFlags != 0) {
            unit.requestAction(16, true);
            return;
        }
        if (GameEngine.possessor == null) {
            return;
        }
        // aimKick is run on the possessor's autopilot toward this unit first. If isPathClear(0)
        // then holds, the unit stands still rather than seeking a cell.
        GameEngine.possessor.autopilot.aimKick(unit.posX, unit.posY, 0, 528, 199, false);
        if (GameEngine.possessor.autopilot.isPathClear(0)) {
            unit.targetSpeed = 0;
            Steering.setWaypoint(unit, 0, 0, false, false);
            return;
        }
        final int holderCell = GameEngine.cellAt(GameEngine.possessor.posX, GameEngine.possessor.posY);
        int rowDir;
        if (Focus.focusY > 0) {
            rowDir = 1;
        } else {
            rowDir = -1;
        }
        int colDir;
        if (unit.side == 0) {
            colDir = 1;
        } else {
            colDir = -1;
        }
        // Offsets come in (column, row) pairs, mirrored by side and by focus half. The row is
        // shifted by 5, giving 32 cells per row. Example: holder cell 100, pair (1, 2), side 1,
        // focusY > 0 gives 100 - 1 + 64 = 163.
        for (int i = 0; i < GameEngine.neighbourOffsets.length; i += 2) {
            GameEngine.cellCenter(holderCell + colDir * GameEngine.neighbourOffsets[i] + ((rowDir * GameEngine.neighbourOffsets[i + 1]) << 5));
            // The cell centre is read from GameEngine.cellX and cellY after cellCenter. The first
            // cell inside |x| 13440 with a clear path wins. If none wins, earlier targets stay.
            if (MathUtil.absValue(GameEngine.cellX) < 13440) {
                GameEngine.possessor.autopilot.aimKick(GameEngine.cellX, GameEngine.cellY, 0, 528, 199, false);
                if (GameEngine.possessor.autopilot.isPathClear(0)) {
                    unit.targetSpeed = 83;
                    Steering.setWaypoint(unit, GameEngine.cellX, GameEngine.cellY, true, true);
                    return;
                }
            }
        }
    }

    final void takePenalty() {
        if (unit.cooldown != 0) {
            unit.cooldown--;
            return;
        }
        // penaltyTaken is a shared static. facePenalty reads it to send the other side's unit to
        // its edge.
        UnitSprite.penaltyTaken = true;
        unit.requestKick(6);
    }

    /**
     * The guards run in order: no possessor, phases 4 and 5 (skipped for status bit 1), state 6
     * for non-candidates, and game type 3. Each one holds the unit in this state.
     */
    final void waitForRestartKick() {
        if (GameEngine.possessor == null) {
            return;
        }
        if ((unit.status & 1) == 0) {
            if (GameEngine.phase == 4 || GameEngine.phase == 5) {
                return;
            }
        }
        if (GameEngine.currentState == 6) {
            if ((unit.status & 1) == 0 && GameEngine.candidates[unit.side] != unit) {
                return;
            }
        }
        if (GameCanvas.gameType == 3) {
            return;
        }
        if (unit.cooldown != 0) {
            // The cooldown only delays the hand-off in previous or current state 9 or 10; in other
            // cases the action is requested at once.
            if (GameEngine.previousState == 9 || GameEngine.currentState == 9 || GameEngine.previousState == 10 || GameEngine.currentState == 10) {
                unit.cooldown--;
                return;
            }
        }
        if ((unit.status & 1) != 0) {
            unit.requestAction(32, true);
        } else if (GameEngine.ownSide == unit.side) {
            unit.requestAction(16, true);
        } else {
            unit.requestAction(17, true);
        }
    }

    final void jogWhileWaiting() {
        // leave starts true, so any state other than 6 and 10 hands off with 16 at once.
        boolean leave = true;
        switch (GameEngine.currentState) {
            case 6: {
                // In state 6 the unit stays only when the focus is at or beyond x ±10624 and the
                // unit is not its side's candidate. In state 10 it stays only while there is no
                // last toucher.
                if (Focus.focusX > -10624) {
                    if (Focus.focusX < 10624) {
                        break;
                    }
                }
                if (GameEngine.candidates[unit.side] != unit) {
                    leave = false;
                }
                break;
            }
            case 10: {
                if (GameEngine.lastToucher == null) {
                    leave = false;
                    break;
                }
                break;
            }
        }
        if (leave) {
            unit.requestAction(16, false);
            return;
        }
        // Even route indices hold the x of an (x, y) step pair: they set the waypoint and advance
        // to the odd index.
        if ((unit.routeIndex & 0x1) == 0x0) {
            Steering.setWaypoint(unit, unit.posX + UnitSprite.jogOffsets[unit.routeIndex], unit.posY + UnitSprite.jogOffsets[unit.routeIndex + 1], true, true);
            unit.routeIndex++;
            return;
        }
        // At an odd index the unit waits until it is within 256 of its target, pauses for the
        // random cooldown, then moves to the next even index. The index wraps, so with 8 offsets,
        // 7 becomes 0.
        if (unit.targetDistance < 256) {
            if (unit.cooldown != 0) {
                unit.cooldown--;
                return;
            }
            unit.cooldown = MathUtil.randomBelow(18);
            unit.routeIndex = ++unit.routeIndex % UnitSprite.jogOffsets.length;
        }
    }

    final void takeFreeKick() {
        // The kick waits for the cooldown and then for subState to reach 3. Unlike takeCorner, no
        // position mask is checked.
        if (unit.cooldown != 0) {
            unit.cooldown--;
            return;
        }
        if (GameEngine.subState < 3) {
            return;
        }
        unit.requestKick(10);
    }

    final void rushOutForBall() {
        // Out flags only zero the target speed. A true decideAction ends the call before any
        // steering.
        if (Focus.outFlags != 0) {
            unit.targetSpeed = 0;
            return;
        }
        if (unit.autopilot.decideAction()) {
            return;
        }
        // While flagsMask bit 4 is set, the unit faces a receiver once every fifth call. The
        // cooldown counts 0 to 4 and is then reset.
        if ((unit.flagsMask & 4) != 0) {
            if (unit.cooldown < 4) {
                unit.cooldown++;
                return;
            }
            unit.cooldown = 0;
            Steering.faceUnit(unit, unit.autopilot.findPassTarget(1100, 355, false, false));
            return;
        }
        int goalX;
        int goalY;
        if (GameEngine.candidates[unit.side] == unit) {
            goalX = GameEngine.sideScores[unit.side][0];
            goalY = GameEngine.sideScores[unit.side][1];
            // The dot product with the heading beats hypot * TURN_RATE when the goal lies in a
            // cone ahead; this picks entry 14 over 13.
            if ((goalX - unit.posX) * MathUtil.cosine(unit.heading) + (goalY - unit.posY) * MathUtil.sine(unit.heading) > MathUtil.distance(goalX - unit.posX, goalY - unit.posY) * UnitSprite.TURN_RATE) {
                unit.targetSpeed = GameEngine.sideTables[unit.side][14];
            } else {
                unit.targetSpeed = GameEngine.sideTables[unit.side][13];
            }
        } else if (GameEngine.candidates[1 - unit.side] != null) {
            goalX = GameEngine.sideScores[1 - unit.side][0];
            goalY = GameEngine.sideScores[1 - unit.side][1];
            unit.targetSpeed = GameEngine.sideTables[unit.side][14];
        } else {
            goalX = Focus.focusX;
            goalY = Focus.focusY;
            unit.targetSpeed = GameEngine.sideTables[unit.side][14];
        }
        Steering.setWaypoint(unit, goalX, goalY, true, false);
        // The request for 32 is made when shouldRetreat is false.
        if (!unit.shouldRetreat()) {
            unit.requestAction(32, true);
        }
    }

    final void guardGoal() {
        // Out flags stop the unit and set turnMode 2. A true decideAction ends the call.
        if (Focus.outFlags != 0) {
            unit.targetSpeed = 0;
            unit.turnMode = 2;
            return;
        }
        if (unit.autopilot.decideAction()) {
            return;
        }
        int goalEdgeX;
        if (unit.side == 0) {
            goalEdgeX = -13440;
        } else {
            goalEdgeX = 13440;
        }
        int leadY;
        int leadX;
        // The lead is our leader when the other side has none or ours is further ahead by field 3, or
        // tied at 20 and ahead by field 4.
        if (GameEngine.candidates[unit.side] != null && (GameEngine.candidates[1 - unit.side] == null || GameEngine.sideScores[unit.side][3] < GameEngine.sideScores[1 - unit.side][3] || (GameEngine.sideScores[unit.side][3] == 20 && GameEngine.sideScores[unit.side][4] < GameEngine.sideScores[1 - unit.side][4]))) {
            leadX = GameEngine.candidates[unit.side].posX;
            leadY = GameEngine.candidates[unit.side].posY;
        } else if (GameEngine.candidates[1 - unit.side] != null) {
            leadX = GameEngine.candidates[1 - unit.side].posX;
            leadY = GameEngine.candidates[1 - unit.side].posY;
        } else {
            leadX = Focus.focusX;
            leadY = Focus.focusY;
        }
        final int dx = leadX - goalEdgeX;
        // The unit faces along the line from (goalEdgeX, 0) to the lead point. leadY serves as
        // that line's y offset because the edge point's y is 0.
        Steering.facePoint(unit, unit.posX + dx, unit.posY + leadY);
        // A product above zero means velX has the same sign as the goal edge, giving speed 83.
        // Otherwise the side table's entry 13 is used.
        if (unit.velX * goalEdgeX > 0) {
            unit.targetSpeed = 83;
        } else {
            unit.targetSpeed = GameEngine.sideTables[unit.side][13];
        }
        // When the lead is within 256 of the edge point in both axes, the unit gets its dx and dy
        // waypoint and skips the depth calculation.
        if (MathUtil.absValue(dx) < 256 && MathUtil.absValue(leadY) < 256) {
            Steering.setWaypoint(unit, unit.dx, unit.dy, false, false);
            return;
        }
        int depth;
        // Depth is taken from side table entry 15 when the focus is near the other side's line and
        // the other candidate has flagsMask bit 2. Otherwise it follows that line's position.
        if (((unit.side == 0 && Focus.focusX < GameEngine.offsideLines[1] + 256) || (unit.side == 1 && Focus.focusX > GameEngine.offsideLines[0] - 256)) && GameEngine.candidates[1 - unit.side] != null && (GameEngine.candidates[1 - unit.side].flagsMask & 2) != 0) {
            depth = GameEngine.sideTables[unit.side][15];
        } else if ((unit.side == 0 && GameEngine.offsideLines[1] > -2560) || (unit.side == 1 && GameEngine.offsideLines[0] < 2560)) {
            depth = 3072;
        } else if ((unit.side == 0 && GameEngine.offsideLines[1] < -7680) || (unit.side == 1 && GameEngine.offsideLines[0] > 7680)) {
            if (GameCanvas.gameType == 3) {
                depth = 384;
            } else {
                depth = 768;
            }
        } else {
            int ratio;
            if (unit.side == 0) {
                // Between the two thresholds, depth is interpolated linearly from 3072 down to
                // 768: at limit -2560 ratio is 0, and at -7680 it is 256, giving 3072 - 2304 =
                // 768.
                ratio = (2560 + GameEngine.offsideLines[1] << 8) / -5120;
            } else {
                // Addition binds before the shift. Example for side 0 with a limit of -5120: ratio
                // = (-2560 << 8) / -5120 = 128, so depth = 3072 - 1152 = 1920.
                ratio = (2560 - GameEngine.offsideLines[0] << 8) / -5120;
            }
            depth = 3072 + (ratio * -2304 >> 8);
        }
        // Scale the offset toward the goal edge by the chosen depth
        int stepX = dx >> 4;
        int stepY = leadY >> 4;
        // The >> 4 keeps the squares in range; x is scaled by 1024 and y by depth, so the path is
        // squashed in y when depth is below 1024.
        int scaledX = stepX << 10 >> 8;
        int scaledY = stepY * depth >> 8;
        // norm rescales the step so its scaled length equals depth * 4; a zero offset has been
        // excluded by the 256 check above.
        final int norm = (depth << 10) / MathUtil.sqrt(scaledX * scaledX + scaledY * scaledY);
        // Example: side 0, dx 4096, leadY 0, depth 3072. stepX is 256 and scaledX is 1024, so norm
        // is 3072. The waypoint is (-13440 + 3072, 0) = (-10368, 0).
        int waypointX = (norm * stepX >> 8) + goalEdgeX;
        Steering.setWaypoint(unit, waypointX, norm * stepY >> 8, true, true);
        // The retreat action waits for a delay since the last touch that gets shorter as stats[5]
        // rises: (15 - stats[5]) / 2 frames.
        if (GameCanvas.frameCounter >= UnitSprite.lastKickFrame + (2 * (15 - unit.stats[5]) >> 2) && unit.shouldRetreat()) {
            unit.requestAction(33, true);
        }
    }

    final void takeGoalKick() {
        if (unit.cooldown != 0) {
            unit.cooldown--;
            return;
        }
        // After the countdown, the kick waits only on unitsBeyondLine being zero.
        if (UnitSprite.unitsBeyondLine == 0) {
            unit.requestKick(2);
        }
    }

    final void takeBallInHands() {
        unit.behaviourMask = -1;
        unit.velX = 0;
        unit.velY = 0;
        // The unit is stopped and faces x 0 on its own row, then walks at 55 toward x ±12288 on
        // the same row.
        Steering.facePoint(unit, 0, unit.posY);
        unit.behaviourFlags = 1;
        unit.targetSpeed = 55;
        if (unit.side == 0) {
            Steering.setWaypoint(unit, -12288, unit.posY, true, true);
        } else {
            Steering.setWaypoint(unit, 12288, unit.posY, true, true);
        }
        Focus.focusUnit = unit;
        Focus.focusZ = 35;
        // The cooldown is kept when the previous state was 10. That way the hold counter in
        // distributeFromHands carries across that state.
        if (unit.prevState != 10) {
            unit.cooldown = 0;
        }
        // In states 2 and 6 this sets the sides from this unit's side and moves the engine to
        // state 8.
        if (GameEngine.currentState == 2 || GameEngine.currentState == 6) {
            GameLogic.setSides(unit.side, false);
            GameEngine.nextState = 8;
        }
    }

    final void distributeFromHands() {
        // The counter rises on every call, including calls that leave early at the heading check.
        ++unit.cooldown;
        final int cosine = MathUtil.cosine(unit.heading);
        // Nothing more happens until the heading's cosine passes cosine(32): above it for side 0,
        // below its negative for side 1.
        if ((unit.side == 0 && cosine <= MathUtil.cosine(32)) || (unit.side == 1 && cosine >= -MathUtil.cosine(32))) {
            return;
        }
        // While the unit is still short of x ±11776 on its own side, only behaviourMask -2 is set.
        if ((unit.side == 0 && unit.posX > -11776) || (unit.side == 1 && unit.posX < 11776)) {
            unit.behaviourMask = -2;
        } else {
            // After more than 54 calls, state 2 requests 32. State 8 lofts at once unless
            // randomBelow(4) returns 0; only then is a pass tried first, with a loft if it fails.
            if (unit.cooldown > 54) {
                if (GameEngine.currentState == 2) {
                    unit.requestAction(32, true);
                } else if (GameEngine.currentState == 8) {
                    if (MathUtil.randomBelow(4) != 0 || !unit.autopilot.passToOpenMate(Focus.focusZ, 199, 2, 32)) {
                        unit.autopilot.loftToBestCell(32, false);
                    }
                }
            } else if (GameEngine.controlledUnit == unit) {
                unit.requestAction(10, true);
            }
        }
    }

    final void endBallHold() {
        // Next states 10 and 35 leave the unit's hold settings untouched.
        if (unit.nextState == 10 || unit.nextState == 35) {
            return;
        }
        unit.turnMode = 2;
        unit.behaviourMask = 0;
        // Only state 8 is moved on to 2 here.
        if (GameEngine.currentState == 8) {
            GameEngine.nextState = 2;
        }
    }

    final void facePenalty() {
        // penaltyTaken sends the unit to its own edge at ±13184 with behaviour mask -2 before
        // anything else.
        if (UnitSprite.penaltyTaken) {
            unit.behaviourMask = -2;
            if (unit.side == 0) {
                Steering.setWaypoint(unit, -13184, 0, true, true);
            } else {
                Steering.setWaypoint(unit, 13184, 0, true, true);
            }
        }
        // After the edge waypoint, the rest still runs in the same call; only a missing possessor
        // stops it.
        if (GameEngine.possessor == null) {
            return;
        }
        // With no dive, the unit keeps calling tryIntercept while the cooldown counts down, then
        // requests 32.
        if (UnitSprite.keeperDive == 0) {
            if (unit.cooldown != 0) {
                unit.cooldown--;
                unit.autopilot.tryIntercept();
                return;
            }
            unit.requestAction(32, true);
        } else {
            // Sprite angle is the heading turned ±64 (a quarter turn), chosen by keeperDive and
            // side, and wrapped to 0..255.
            if ((UnitSprite.keeperDive == 1 || UnitSprite.keeperDive == 2) ^ unit.side == 0) {
                unit.headingTarget = (unit.heading - 64 & 255);
            } else {
                unit.headingTarget = (unit.heading + 64 & 255);
            }
            // A dive sets headingStep 256 and the heading target. Dive values 1 to 4 also start an
            // action through ActorUpdater; any other value sets only the heading.
            unit.headingStep = 256;
            switch (UnitSprite.keeperDive) {
                case 1: {
                    ActorUpdater.setAction(38, 34, 38, unit);
                    break;
                }
                case 2: {
                    ActorUpdater.setAction(38, 33, 38, unit);
                    break;
                }
                case 3: {
                    ActorUpdater.setAction(38, 35, 38, unit);
                    break;
                }
                case 4: {
                    ActorUpdater.setAction(38, 32, 38, unit);
                    break;
                }
            }
        }
    }
}
