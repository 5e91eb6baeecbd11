/**
 * Moves and animates the units held in GameEngine.unitSlots, steering each one by a set of
 * behaviour bits. The small setters store targets and facing modes on a UnitSprite,
 * avoidCollisions turns unit pairs into separation and push vectors every fourth frame, and
 * loadFormation then placeFormation turn a team's formation table into home positions, which
 * resetPositions uses. setSideLine and setBallDistance store per-side limits and raise every
 * unit's flag for that side. updateSprite reads all of this state: it builds a velocity, limits
 * it, moves the unit, clears flags that no longer hold, and picks an animation sequence from the
 * motion.
 */
public final class Steering {

    public static final void setBehaviour(UnitSprite sprite, int mode) {
        sprite.behaviourFlags = mode;
    }

    public static final void setBehaviourMask(UnitSprite sprite, int mask) {
        sprite.behaviourMask = mask;
    }

    public static final void faceBall(UnitSprite sprite) {
        sprite.turnMode = 2;
    }

    public static final void faceUnit(UnitSprite sprite, UnitSprite target) {
        // A null target or the sprite itself is ignored, so faceUnit and turnMode keep their old
        // values and mode 1 never aims at the sprite itself.
        if (target == null || target == sprite) {
            return;
        }
        sprite.faceUnit = target;
        sprite.turnMode = 1;
    }

    public static final void facePoint(UnitSprite sprite, int x, int y) {
        sprite.faceX = x;
        sprite.faceY = y;
        sprite.turnMode = 4;
    }

    // Rotates the heading one step towards (wx, wy), but only keeps the new heading if it does not overshoot.
    private static void turnToward(UnitSprite sprite, int wx, int wy) {
        // p is the cross product of the heading vector (cosine, sine) and the wanted direction
        // (wx, wy), so its sign says which way to turn; each call turns the heading by a fixed 16.
        int fwd = MathUtil.cosine(sprite.heading), lat = MathUtil.sine(sprite.heading), p;
        int heading = sprite.heading;
        if ((p = (fwd * wy - lat * wx)) > 0) {
            heading += 16;
        } else {
            heading -= 16;
        }
        fwd = MathUtil.cosine(heading);
        lat = MathUtil.sine(heading);
        int q = (fwd * wy - lat * wx);
        // The new heading is kept if q has the same sign as p, or if it has flipped sign but is
        // smaller than p. Example: p = 100 and q = -60 keeps it, since 60 < 100; q = -150 is
        // rejected and the heading stays where it was. When p is 0 the trial turn is -16, and it
        // is kept only if q < 0.
        if ((p > 0 && (q > 0 || -q < p)) || (p <= 0 && (q < 0 || q < -p))) {
            sprite.heading = heading;
        }
    }

    private static void turnToFaceTarget(UnitSprite sprite) {
        // Mode 1 aims at another unit and mode 4 at a fixed point. Any other mode, including the 2
        // set by faceBall, aims along the sprite's dx, dy.
        if (sprite.turnMode == 1) {
            turnToward(sprite, sprite.faceUnit.posX - sprite.posX, sprite.faceUnit.posY - sprite.posY);
        } else if (sprite.turnMode == 4) {
            turnToward(sprite, sprite.faceX - sprite.posX, sprite.faceY - sprite.posY);
        } else {
            turnToward(sprite, sprite.dx, sprite.dy);
        }
    }

    public static final void setSpeed(UnitSprite sprite, int speed) {
        sprite.targetSpeed = speed;
    }

    public static final void setWaypoint(UnitSprite sprite, int x, int y, boolean absolute, boolean decelerate) {
        sprite.targetX = x;
        sprite.targetY = y;
        sprite.absoluteTarget = absolute;
        sprite.brakeAtTarget = decelerate;
        // targetDistance is set to a large value until updateSprite measures the real distance.
        // Code that tests targetDistance < 1280 therefore cannot react to the old waypoint's
        // distance.
        sprite.targetDistance = 0x7fffff;
    }

    public static final void setWaypointToCell(UnitSprite sprite, int cell, boolean useCellY) {
        // cellX and cellY are read only after cellCenter(cell) has run, so these two steps must
        // stay in this order. When useCellY is false, only x follows the cell and the unit keeps
        // its homeY row.
        GameEngine.cellCenter(cell);
        sprite.targetX = GameEngine.cellX;
        if (useCellY) {
            sprite.targetY = GameEngine.cellY;
        } else {
            sprite.targetY = sprite.homeY;
        }
        sprite.absoluteTarget = true;
        sprite.brakeAtTarget = true;
        sprite.targetDistance = 0x7fffff;
    }

    public static final void avoidCollisions() {
        // The work is done on one frame in four. updateSprite reads the avoid and push values on
        // every frame, so they stay the same for four frames.
        if ((GameCanvas.frameCounter & 3) != 0) {
            return;
        }

        // Clears every slot's vectors before the pair loop adds to them. The timer moves as 0 → 10
        // → 6 → 2 → -2 → 10. A unit that was set to -4 by an interaction goes to 0 on the next
        // pass, so it is checked against every unit again.
        for (int b = 22; b-- > 0; ) {
            UnitSprite unit;
            (unit = GameEngine.unitSlots[b]).avoidDx = 0;
            unit.avoidDy = 0;
            unit.pushX = 0;
            unit.pushY = 0;
            if (unit.avoidTimer < -3) {
                unit.avoidTimer = 0;
            } else if (unit.avoidTimer > 0) {
                unit.avoidTimer -= 4;
            } else {
                unit.avoidTimer = 10;
            }
        }

        boolean pushAllPairs = (((UnitSprite.sideBehaviourFlags[0] | UnitSprite.sideBehaviourFlags[1]) & 4) != 0);
        boolean firstOnBall;
        // i runs 21..1 and k runs below i, so each unordered pair is checked once. Slot 0 takes
        // part only as the second unit of a pair.
        for (int i = 22; i-- > 1; ) {
            UnitSprite n;
            if ((n = GameEngine.unitSlots[i]).inactive) {
                continue;
            }
            // Remembers whether n is in state 0 or 13. The same-side rule below acts only when
            // exactly one unit of the pair is in one of those states.
            firstOnBall = n.state == 0 || n.state == 13;
            for (int k = 0; k < i; k++) {
                UnitSprite other;
                // Two units that both have a positive timer skip each other. Idle units are
                // therefore compared between themselves only when one of them is at 0 or -2.
                if ((other = GameEngine.unitSlots[k]).inactive || (n.avoidTimer > 0 && other.avoidTimer > 0)) {
                    continue;
                }
                int dx = other.posX - n.posX;
                int dy = other.posY - n.posY;
                int sz = MathUtil.distance(dx, dy);
                if (sz == 0) {
                    continue;
                }
                int a, b, c;
                // Anything within 1600 marks both units as interacting, even when no force is
                // applied (between 400 and 1600). This keeps them in the check on the next pass.
                if (sz <= 1600) {
                    n.avoidTimer = -4;
                    other.avoidTimer = -4;
                    if (sz <= 400) {
                        // The strength falls off as 1/distance, scaled by 256 so that (dx*a)>>8
                        // stays integer. For example, at sz 400, a = 14208/400 = 35, and a
                        // 400-unit offset gives 400*35>>8 = 54.
                        a = ((3552 << 2) / sz);
                        b = (dx * a >> 8);
                        c = (dy * a >> 8);
                        n.avoidDx -= b;
                        n.avoidDy -= c;
                        other.avoidDx += b;
                        other.avoidDy += c;
                    }
                }
                // Opposite sides push apart only when bit 4 is set in either side's flags or in
                // either unit's behaviourFlags.
                if (n.side != other.side) {
                    if (pushAllPairs || ((n.behaviourFlags | other.behaviourFlags) & 4) != 0) {
                        // Up to 1024 the strength falls as 1/sz and beyond that as 1/sz². The two
                        // branches meet: sz 1024 gives 21248/1024 = 20, and sz 1025 gives
                        // 84992/(1025²>>8 = 4104) = 20. At sz 2048 the strength is 84992/16384 =
                        // 5.
                        if (sz <= 1024) {
                            a = ((5312 << 2) / sz);
                        } else {
                            a = ((21248 << 2) / ((sz * sz) >> 8));
                        }
                        // Past about 4665 units the 1/sz² strength rounds to 0. The pair then adds
                        // nothing and does not mark its timers.
                        if (a != 0) {
                            b = (dx * a >> 8);
                            c = (dy * a >> 8);
                            n.pushX -= b;
                            n.pushY -= c;
                            other.pushX += b;
                            other.pushY += c;
                            n.avoidTimer = -4;
                            other.avoidTimer = -4;
                        }
                    }
                } else if (sz <= 2048 && ((n.status | other.status) & 1) == 0 && (firstOnBall ^ (other.state == 0 || other.state == 13))) {
                    // Only the unit that is not in state 0 or 13 moves. dx points from n to other,
                    // so adding to other or subtracting from n both push it away. Example: sz 2048
                    // gives a = 28416/2048 = 13.
                    a = ((7104 << 2) / sz);
                    b = (dx * a >> 8);
                    c = (dy * a >> 8);
                    if (firstOnBall) {
                        other.avoidDx += b;
                        other.avoidDy += c;
                    } else {
                        n.avoidDx -= b;
                        n.avoidDy -= c;
                    }
                    n.avoidTimer = -4;
                    other.avoidTimer = -4;
                }
            }
        }
    }

    public static final void loadFormation(int side) {
        int base;
        // Side 0 uses slots 0..10 and side 1 uses slots 11..21. The first slot of each side is
        // pinned at x = ∓12032, y = 0 and marked with status bit 1.
        if (side == 0) {
            base = 0;
            GameEngine.unitSlots[0].homeX = -12032;
        } else {
            base = 11;
            GameEngine.unitSlots[11].homeX = 12032;
        }
        GameEngine.unitSlots[base].homeY = 0;
        GameEngine.unitSlots[base].status = 1;

        // formationOffsets holds two bytes per unit, indexed by unit number. Slot base is the unit with
        // status 1, given a fixed offset of (-47, 0).
        int off = base << 1;
        UnitSprite.formationOffsets[off++] = -47;
        UnitSprite.formationOffsets[off++] = 0;

        int xx, yy;
        int minY, maxY, maxX, minX, team, t;
        // Entry [2] of the side's team slot picks the formation. It is also saved in formationIds
        // at the end.
        team = GameCanvas.teamSlots[side][2];
        t = (GameCanvas.getFormationTile(team) << 5);
        // Each unit takes three entries (x, y, status shift) starting at t, so 10 units use 30 of
        // the 32 entries per tile. Entry t+27 is the x of the tenth unit, so span is the x
        // distance from the first to the tenth entry.
        int span = GameCanvas.formationPositions[t + 27] - GameCanvas.formationPositions[t];
        minX = 8388607;
        maxX = -8388607;
        minY = 8388607;
        maxY = -8388607;
        for (int i = 1; i < 11; i++) {
            // x is scaled so that span maps to 40, and y is scaled from 254 to 68. Example: span
            // 200 and raw x 100 give xx = 20; raw y 127 gives yy = 34.
            xx = GameCanvas.formationPositions[t++] * 40 / span;
            yy = GameCanvas.formationPositions[t++] * 68 / 254;
            // The third entry is a bit number: a value n gives the unit status 1 << n.
            GameEngine.unitSlots[i + base].status = (1 << GameCanvas.formationPositions[t++]);
            // Side 1 and the mirrored flag each flip y. When both hold, the two flips cancel.
            if ((side == 1) ^ GameEngine.mirrored) {
                yy = -yy;
            }
            // These track the largest and smallest x and y values. The else-if means the first
            // value updates only the maximum.
            if (maxX < xx) {
                maxX = xx;
            } else if (minX > xx) {
                minX = xx;
            }
            if (maxY < yy) {
                maxY = yy;
            } else if (minY > yy) {
                minY = yy;
            }
            UnitSprite.formationOffsets[off++] = (byte) xx;
            UnitSprite.formationOffsets[off++] = (byte) yy;
        }
        // Bounds hold width, minimum x, height and minimum y, in that order. placeFormation maps
        // them onto a field rectangle.
        UnitSprite.formationBounds[side][0] = (maxX - minX);
        UnitSprite.formationBounds[side][1] = (minX);
        UnitSprite.formationBounds[side][2] = (maxY - minY);
        UnitSprite.formationBounds[side][3] = (minY);
        UnitSprite.formationIds[side] = team;
    }

    public static final void placeFormation(int side, int x1, int x2, int y1, int y2) {
        int xScale, xBase;
        // Reads the bounds written by loadFormation for this side, so that call must come first.
        final int[] dim = UnitSprite.formationBounds[side];

        // Side 0 maps the formation's minimum x to x1; side 1 maps it to x2 and runs towards x1.
        // Example: x1 0, x2 8000, width 40, minX -20 give scale 200 and base 4000, so offsets -20
        // and 20 land on 0 and 8000. Integer division can leave the far edge short.
        if (side == 0) {
            xScale = (x2 - x1) / dim[0];
            xBase = x1 - (xScale * dim[1]);
        } else {
            xScale = (x1 - x2) / dim[0];
            xBase = x2 - (xScale * dim[1]);
        }
        int yScale = (y2 - y1) / dim[2];
        int yBase = y1 - (yScale * dim[3]);
        int firstSlot = ((side == 0) ? 0 : 11);
        for (int i = 11 + firstSlot; i-- > firstSlot; ) {
            UnitSprite unit;
            // Units with status bit 1 keep the home position they already have, as does the pinned
            // first slot from loadFormation.
            if (((unit = GameEngine.unitSlots[i]).status & 1) != 0) {
                continue;
            }
            // Precedence makes this (firstSlot + typeIndex) << 1, the unit's byte pair in formationOffsets.
            int q = firstSlot + unit.typeIndex << 1;
            unit.homeX = xBase + (UnitSprite.formationOffsets[q] * xScale);
            unit.homeY = yBase + (UnitSprite.formationOffsets[q + 1] * yScale);
        }
    }

    public static final void resetPositions() {
        for (int i = GameEngine.unitSlots.length; i-- > 0; ) {
            if (GameEngine.unitSlots[i].inactive) {
                continue;
            }
            GameEngine.unitSlots[i].posX = GameEngine.unitSlots[i].homeX;
            GameEngine.unitSlots[i].posY = GameEngine.unitSlots[i].homeY;
            // Each active unit starts at its home with a jitter of randomBelow(128) - 64 on each
            // axis, so units do not stack exactly.
            GameEngine.unitSlots[i].posX += (MathUtil.randomBelow(128) - 64);
            GameEngine.unitSlots[i].posY += (MathUtil.randomBelow(128) - 64);

            GameEngine.unitSlots[i].velX = 0;
            GameEngine.unitSlots[i].velY = 0;
            // Speed is reset and each unit is turned to face the focus point.
            GameEngine.unitSlots[i].heading = MathUtil.angleOf(Focus.focusX - GameEngine.unitSlots[i].posX, (Focus.focusY) - GameEngine.unitSlots[i].posY);
        }
    }

    public static final void setSideLine(int x, int y, int tx, int ty, int side) {
        if (side == 0) {
            // Sets all eleven per-unit bits of this side in unitsBeyondLine. updateSprite then clears
            // each unit's bit once that unit is not beyond the line.
            UnitSprite.unitsBeyondLine |= (0x7ff << 0);
        } else {
            UnitSprite.unitsBeyondLine |= (0x7ff << 11);
        }
        UnitSprite.sideLines[side][0] = x;
        UnitSprite.sideLines[side][1] = y;
        int dx = (tx - x);
        int dy = (ty - y);
        int sz = MathUtil.distance(dx, dy);
        // Stores the direction from (x, y) to (tx, ty) as a unit vector scaled by 256. Example: dx
        // 300 and dy 400 give sz 500, so the vector is (153, 204).
        UnitSprite.sideLines[side][2] = (dx << 8) / sz;
        UnitSprite.sideLines[side][3] = (dy << 8) / sz;
    }

    public static final void setBallDistance(int limit, int side) {
        if (side == 0) {
            // Works like setSideLine: all eleven bits of the side are set, and updateSprite clears
            // each unit's bit once that unit is no longer too close.
            UnitSprite.unitsTooClose |= (0x7ff << 0);
        } else {
            UnitSprite.unitsTooClose |= (0x7ff << 11);
        }
        UnitSprite.ballClearances[side] = limit;
    }

    public static final void updateSprite(UnitSprite sprite) {
        // With flagsMask bit 4, velocity decays by a quarter each update instead of being
        // acceleration-limited, and a stopped unit may take the focus.
        final boolean w = (sprite.flagsMask & 4) != 0;
        // The old velocity is kept in ax, ay for the acceleration limit. The new velocity is
        // rebuilt from zero out of the enabled behaviours.
        int ax = sprite.velX;
        int ay = sprite.velY;
        sprite.velX = 0;
        sprite.velY = 0;
        // behaviourMask acts as a mask: its set bits suppress the matching behaviour bits from the
        // unit and side flags.
        int behaviourBits = ((sprite.behaviourFlags | UnitSprite.sideBehaviourFlags[sprite.side]) & ~sprite.behaviourMask);
        // Behaviour bits used below: 1 seek, 2 avoid, 4 push, 16 line, 32 clearance and 64 field
        // edges.
        int a, b, hit;
        // Seek towards the waypoint
        if ((behaviourBits & 1) != 0 && sprite.targetSpeed != 0) {
            int dx, dy;
            // In absolute mode the target is a point, so the offset is taken from the unit's
            // position. Otherwise targetX, targetY is used as given.
            if (sprite.absoluteTarget) {
                dx = sprite.targetX - sprite.posX;
                dy = sprite.targetY - sprite.posY;
            } else {
                dx = sprite.targetX;
                dy = sprite.targetY;
            }
            sprite.targetDistance = (MathUtil.distance(dx, dy));
            if (!sprite.absoluteTarget) {
                if (sprite.targetDistance != 0) {
                    // In relative mode, targetX,targetY is a direction, so the unit moves at
                    // targetSpeed along it whatever its length.
                    a = ((sprite.targetSpeed << 8) / sprite.targetDistance);
                    sprite.velX += (a * dx) >> 8;
                    sprite.velY += (a * dy) >> 8;
                }
            } else if (!sprite.brakeAtTarget) {
                // Without braking the unit moves at full targetSpeed. It adds no seek velocity
                // once it is closer than one step of that speed.
                if (sprite.targetDistance >= sprite.targetSpeed) {
                    a = ((sprite.targetSpeed << 8) / sprite.targetDistance);
                    sprite.velX += (a * dx) >> 8;
                    sprite.velY += (a * dy) >> 8;
                }
            } else if (sprite.targetDistance >= 33) {
                // Braking follows v = sqrt(28·d), which matches stopping at the limit of 14 per
                // update used below (v² = 2·14·d). Example: speed 60 at d 100 gives 2800 < 3600,
                // so the speed is sqrt(2800), about 52. Within 33 units no seek velocity is added.
                final int v;

                // Slow down when approaching the waypoint
                if ((v = ((28) * sprite.targetDistance)) > sprite.targetSpeed * sprite.targetSpeed) {
                    a = ((sprite.targetSpeed << 8) / sprite.targetDistance);
                } else {
                    a = ((MathUtil.sqrt(v) << 8) / sprite.targetDistance);
                }
                sprite.velX += ((a * dx) >> 8);
                sprite.velY += ((a * dy) >> 8);
            }
        }
        // The avoid and push vectors come from avoidCollisions and are added on every update until
        // its next pass.
        if ((behaviourBits & 2) != 0) {
            sprite.velX += sprite.avoidDx;
            sprite.velY += sprite.avoidDy;
        }
        if ((behaviourBits & 4) != 0) {
            sprite.velX += sprite.pushX;
            sprite.velY += sprite.pushY;
        }
        // Keep behind the side's line
        if ((behaviourBits & 16) != 0) {
            a = sprite.posX - UnitSprite.sideLines[sprite.side][0];
            b = sprite.posY - UnitSprite.sideLines[sprite.side][1];
            int cross;
            // cross is the signed distance past the line. The correction pushes back along the
            // line's normal; beyond 128 the unit's unitsBeyondLine bit is set.
            if ((cross = (a * UnitSprite.sideLines[sprite.side][3] - b * UnitSprite.sideLines[sprite.side][2])) > (0)) {
                sprite.velX -= ((cross * UnitSprite.sideLines[sprite.side][3]) >> 8);
                sprite.velY += ((cross * UnitSprite.sideLines[sprite.side][2]) >> 8);
                if (cross > 128) {
                    hit = 1;
                } else {
                    hit = 0;
                }
            } else {
                hit = 0;
            }
            if (hit != 0) {
                UnitSprite.unitsBeyondLine |= (1 << (sprite.typeIndex + sprite.slotOffset));
            } else {
                UnitSprite.unitsBeyondLine &= ~(1 << (sprite.typeIndex + sprite.slotOffset));
            }
        } else {
            UnitSprite.unitsBeyondLine &= ~(1 << (sprite.typeIndex + sprite.slotOffset));
        }
        // Keep at least the side's distance
        if ((behaviourBits & 32) != 0) {
            if (sprite.dist < UnitSprite.ballClearances[sprite.side] && sprite.dist != 0) {
                // Pushes outward along dx, dy in proportion to the shortfall relative to the
                // current distance. The distance != 0 check guards the division.
                a = (((UnitSprite.ballClearances[sprite.side] - sprite.dist) << 8) / sprite.dist);
                sprite.velX -= (a * sprite.dx) >> 8;
                sprite.velY -= (a * sprite.dy) >> 8;
                // The flag needs a shortfall of more than 128. Example: with clearance 1000, dist
                // 500 gives a = 256, so the whole dx, dy is subtracted, but only dist below 872
                // sets the bit.
                if (sprite.dist < UnitSprite.ballClearances[sprite.side] - 128) {
                    hit = 1;
                } else {
                    hit = 0;
                }
            } else {
                hit = 0;
            }
            if (hit != 0) {
                UnitSprite.unitsTooClose |= (1 << (sprite.typeIndex + sprite.slotOffset));
            } else {
                UnitSprite.unitsTooClose &= ~(1 << (sprite.typeIndex + sprite.slotOffset));
            }
        } else {
            UnitSprite.unitsTooClose &= ~(1 << (sprite.typeIndex + sprite.slotOffset));
        }
        // Keep inside the field edges
        if ((behaviourBits & 64) != 0) {
            hit = 0;
            // Beyond the soft edge of 13440 or 8704, bounce functions damp the velocity. Passing
            // 128 further sets the unitsOutOfBounds bit.
            if (sprite.posX < -13440) {
                // Beyond the soft edge the velocity is raised to at least the overshoot. Example:
                // posX -13500 forces velX ≥ 60, which brings the unit back inside in one step.
                sprite.velX = MathUtil.max(-13440 - sprite.posX, sprite.velX);
                if (sprite.posX < -13568) {
                    hit = 1;
                } else {
                    hit = 0;
                }
            } else if (sprite.posX > 13440) {
                sprite.velX = MathUtil.min(13440 - sprite.posX, sprite.velX);
                if (sprite.posX > 13568) {
                    hit = 1;
                } else {
                    hit = 0;
                }
            }
            if (sprite.posY < -8704) {
                sprite.velY = MathUtil.max(-8704 - sprite.posY, sprite.velY);
                if (sprite.posY < -8832) {
                    hit |= 1;
                } else {
                    hit |= 0;
                }
            } else if (sprite.posY > 8704) {
                sprite.velY = MathUtil.min(8704 - sprite.posY, sprite.velY);
                if (sprite.posY > 8832) {
                    hit |= 1;
                } else {
                    hit |= 0;
                }
            }
            // hit is set if either axis passed its hard limit, because the y tests use |= on the x
            // result.
            if (hit != 0) {
                UnitSprite.unitsOutOfBounds |= (1 << (sprite.typeIndex + sprite.slotOffset));
            } else {
                UnitSprite.unitsOutOfBounds &= ~(1 << (sprite.typeIndex + sprite.slotOffset));
            }
        } else {
            UnitSprite.unitsOutOfBounds &= ~(1 << (sprite.typeIndex + sprite.slotOffset));
        }
        // Limit acceleration
        if (!w) {
            final int dx, dy;
            int rate;

            dx = sprite.velX - ax;
            dy = sprite.velY - ay;
            // When the change in velocity is longer than 14, it is cut to length 14. Example: a
            // change of 28 gives rate = 14·256/28 = 128, so half the change is removed.
            if ((rate = MathUtil.distance(dx, dy)) > 14) {
                rate = ((((rate - 14) << 8)) / rate);
                sprite.velX -= ((dx * rate) >> 8);
                sprite.velY -= ((dy * rate) >> 8);
            }
        } else {
            // In this mode ax, ay are not used: the velocity just rebuilt is cut to three
            // quarters.
            sprite.velX -= (sprite.velX >> 2);
            sprite.velY -= (sprite.velY >> 2);
        }

        // Limit speed
        sprite.speed = MathUtil.distance(sprite.velX, sprite.velY);
        if (sprite.speed != 0) {
            // The top speed grows with stats[4]: for stat 0 it is 138*49>>6 = 105. The global
            // speedCap then bounds it too.
            int cap = 138 * (48 + (1 + sprite.stats[4]));
            cap >>= 6;
            if (cap > sprite.speed) {
                cap = sprite.speed;
            }
            if (cap > UnitSprite.speedCap) {
                cap = UnitSprite.speedCap;
            }
            // The velocity is rescaled by cap/speed in 8-bit fixed point. If cap ends at 0 the
            // velocity becomes 0 and the stopped branch below runs.
            a = ((cap << 8) / sprite.speed);
            sprite.velX = (a * sprite.velX) >> 8;
            sprite.velY = (a * sprite.velY) >> 8;
            sprite.speed = cap;
        }
        // Stopped units choose an idle sequence and only turn. Every path returns before the
        // position update.
        if (sprite.speed == 0) {
            if (sprite.state == 5 || sprite.state == 25) {
                sprite.spriteModel.setSequence(22, 0);
                sprite.spriteModel.setTiming(0, true);
            } else if (sprite.state == 35 || sprite.state == 10) {
                sprite.spriteModel.setSequence(46, 0);
                sprite.spriteModel.setTiming(0, true);
            } else if (sprite.state == 37) {
                boolean yield;
                // Whether to take the yield path depends on the game state: in state 0x10 it
                // follows frame parity, otherwise a gameFlags bit, and in phases 4 and 5 the own
                // side and flags 0xc.
                if (GameEngine.currentState == 0x10) {
                    yield = (sprite.side == (GameEngine.frameCounter & 0x3));
                } else if (GameEngine.phase != 0x4 && GameEngine.phase != 0x5) {
                    yield = ((sprite.side == 0) ^ ((GameEngine.gameFlags & (0x4)) != 0));
                } else {
                    yield = (sprite.side == GameEngine.ownSide && (GameEngine.gameFlags & (0xc)) != 0);
                }
                boolean allow;
                if (yield) {
                    // sequence >> 1 is compared with action numbers throughout, so the low bit is
                    // not part of the action. Once sequence 39 is running, the method returns
                    // without turning.
                    if ((sprite.spriteModel.sequence >> 1) == 39) {
                        return;
                    }
                    if ((sprite.spriteModel.sequence >> 1) != 38) {
                        allow = sprite.spriteModel.setSequence(38, 0);
                        sprite.spriteModel.setTiming(1, true);
                    } else {
                        allow = true;
                    }
                } else {
                    // Starts 44, or 45 on a random half of frames in state 0x10. A 44 or 45 that
                    // is already playing is left alone.
                    if ((sprite.spriteModel.sequence >> 1) != 44 && (sprite.spriteModel.sequence >> 1) != 45) {
                        if (GameEngine.currentState == 0x10 && MathUtil.randomBelow(2) == 0) {
                            allow = sprite.spriteModel.setSequence(45, 0);
                        } else {
                            allow = sprite.spriteModel.setSequence(44, 0);
                        }
                        sprite.spriteModel.setTiming(1, true);
                    } else {
                        allow = true;
                    }
                }
                // setSequence returns false when it refuses a sequence. In that case the unit
                // falls back to sequence 0.
                if (!allow) {
                    sprite.spriteModel.setSequence(0, 0);
                }

            } else if (w && MathUtil.distance(Focus.velocityX, Focus.velocityY) < 28 && sprite.spriteModel.setSequence(30, 1)) {
                // Because of short-circuiting, setSequence(30, 1) is tried only when w holds and
                // the focus moves slower than 28. On success the unit takes the focus, the focus
                // motion is stopped, and its height is set to 36.
                sprite.spriteModel.setTiming(0, false);
                Focus.focusUnit = sprite;
                Focus.velocityX = 0;
                Focus.velocityY = 0;
                Focus.velocityZ = 0;
                Focus.focusZ = 36;

            } else if (sprite.dist < 2560) {
                // With no special state, a stopped unit within 2560 uses sequence 1 and one
                // farther away uses sequence 0.
                sprite.spriteModel.setSequence(1, 1);
                sprite.spriteModel.setTiming(0, false);
            } else {
                sprite.spriteModel.setSequence(0, 1);
                sprite.spriteModel.setTiming(0, false);

            }
            turnToFaceTarget(sprite);
            return;
        }
        // Pick the movement action from the velocity relative to the heading
        a = (MathUtil.cosine(sprite.heading) * sprite.velX + MathUtil.sine(sprite.heading) * sprite.velY);
        // Compares the forward component of velocity with ACCEL_RATE times speed to sort motion
        // into forward, sideways or backward.
        b = (UnitSprite.ACCEL_RATE * sprite.speed);
        // a is the forward part of the velocity. Compared with ±b it puts the motion into one of
        // three bands: forward (a ≥ b), sideways (between) or backward (a ≤ -b).
        int motion, action;
        boolean force;
        if (a >= b) {
            if ((sprite.status & 1) != 0) {
                if (GameEngine.currentState == 0xf || GameEngine.currentState == 0xe) {
                    motion = 1;
                    action = 5;
                    force = true;
                } else if (sprite.state == 10 || sprite.state == 35) {
                    motion = 1;
                    action = 52;
                    force = true;
                } else if ((((sprite.spriteModel.sequence >> 1) != 0x3 && sprite.speed >= 37) || ((sprite.spriteModel.sequence >> 1) == 0x3 && sprite.speed >= 28))) {
                    // The speed thresholds lag once a sequence is running. Action 3 starts at 37
                    // but keeps going down to 28. Example: at speed 30 a unit already in 3 stays
                    // in 3, and any other unit gets 2 if it is in 2 or reaches 15.
                    motion = 1;
                    action = 3;
                    force = true;
                } else if ((((sprite.spriteModel.sequence >> 1) != 0x2 && sprite.speed >= 15) || ((sprite.spriteModel.sequence >> 1) == 0x2))) {
                    // Once action 2 is running, it stays regardless of speed while this branch is
                    // reached.
                    motion = 1;
                    action = 2;
                    force = true;
                } else {
                    motion = 0;
                    action = 1;
                    force = true;
                }
                // State 12 turns towards its own motion. Other states with status bit 1 turn
                // towards their facing target.
                if (sprite.state == 12) {
                    turnToward(sprite, sprite.velX, sprite.velY);
                } else {
                    turnToFaceTarget(sprite);
                }
            } else if (sprite.state == 37 && ((sprite.side == (GameEngine.frameCounter & 0x3)) || ((sprite.side == 0) ^ ((GameEngine.gameFlags & (0x4)) != 0)))) {
                // Reached in state 37 when either frame parity or the gameFlags bit matches the
                // side. Action 39 is started unforced only for modeIndex 1 within 1280 of the
                // target, and only if there is no other lead unit or the lead unit's mask is -1.
                if (sprite.modeIndex == 1 && sprite.targetDistance < 1280 && (UnitSprite.leadUnit == null || UnitSprite.leadUnit == sprite || UnitSprite.leadUnit.behaviourMask == -1)) {
                    motion = 1;
                    action = 39;
                    force = false;
                } else {
                    // Sequences 40 to 43 play as a chain: a finished one moves on to the next, so
                    // 43 leads to 44. An unfinished one is kept.
                    if ((sprite.spriteModel.sequence >> 1) >= 40 && (sprite.spriteModel.sequence >> 1) <= 43) {
                        if (sprite.spriteModel.isFinished()) {
                            motion = 1;
                            action = (sprite.spriteModel.sequence >> 1) + 1;
                            force = true;
                        } else {
                            motion = 1;
                            action = (sprite.spriteModel.sequence >> 1);
                            force = true;
                        }
                    } else {
                        // The chain starts at 40, or at 42 for modeIndex 5, skipping the first two
                        // steps.
                        if (sprite.modeIndex != 5) {
                            action = 40;
                        } else {
                            action = 42;
                        }
                        motion = 1;
                        force = false;
                    }
                    turnToward(sprite, sprite.velX, sprite.velY);
                }
            } else if ((((sprite.spriteModel.sequence >> 1) != 0x4 && sprite.speed >= 93) || ((sprite.spriteModel.sequence >> 1) == 0x4 && sprite.speed >= 77))) {
                // Action 4 starts at 93 and stays down to 77, the same lagging scheme as action 3.
                motion = 1;
                action = 4;
                force = true;
                turnToward(sprite, sprite.velX, sprite.velY);
            } else if ((((sprite.spriteModel.sequence >> 1) != 0x3 && sprite.speed >= 37) || ((sprite.spriteModel.sequence >> 1) == 0x3 && sprite.speed >= 28))) {
                motion = 1;
                action = 3;
                force = true;
                turnToward(sprite, sprite.velX, sprite.velY);
            } else if ((((sprite.spriteModel.sequence >> 1) != 0x2 && sprite.speed >= 15) || ((sprite.spriteModel.sequence >> 1) == 0x2))) {
                motion = 1;
                action = 2;
                force = true;
                turnToFaceTarget(sprite);
            } else {
                motion = 0;
                action = 1;
                force = true;
                turnToFaceTarget(sprite);
            }
        } else if (a > -b) {
            // Sideways motion for units without status bit 1: below 72 (and without w) they use
            // action 5 and keep facing the target. Faster ones use action 3 and turn towards their
            // motion.
            if ((sprite.status & 1) == 0) {
                if (sprite.speed < 72 && !w) {
                    motion = 1;
                    action = 5;
                    force = true;
                    turnToFaceTarget(sprite);
                } else {
                    motion = 1;
                    action = 3;
                    force = true;
                    turnToward(sprite, sprite.velX, sprite.velY);
                }
            } else if (sprite.state == 12) {
                motion = 1;
                action = 3;
                force = true;
                turnToward(sprite, sprite.velX, sprite.velY);
            } else {
                motion = 1;
                action = 5;
                force = true;
                turnToFaceTarget(sprite);
            }
        } else {
            // Backward motion for units without status bit 1 and with w hands over to
            // ActorUpdater.setAction and returns, so the position is not advanced on this call.
            if ((sprite.status & 1) == 0) {
                if (w) {
                    ActorUpdater.setAction(38, 1, sprite.state, sprite);
                    return;
                }
                if (sprite.speed >= 72) {
                    motion = 1;
                    action = 3;
                    force = true;
                    turnToward(sprite, sprite.velX, sprite.velY);
                } else {
                    motion = 1;
                    action = 7;
                    force = true;
                    turnToFaceTarget(sprite);
                }
            } else if (sprite.state == 35 || sprite.state == 10) {
                motion = 1;
                action = 51;
                force = true;
                turnToFaceTarget(sprite);
            } else {
                motion = 1;
                action = 7;
                force = true;
                turnToFaceTarget(sprite);
            }
        }
        // Position advances only on the moving paths. Every stopped path and the ActorUpdater path
        // return earlier.
        sprite.posX += sprite.velX;
        sprite.posY += sprite.velY;

        // A new action is forced when force is set. Timing is reapplied only when the action is
        // accepted.
        if (action != (sprite.spriteModel.sequence >> 1)) {
            if (sprite.spriteModel.setSequence(action, (force) ? 1 : 0)) {
                sprite.spriteModel.setTiming(motion, false);
            } else {
                // If action 2 is refused, the unit falls back to action 3 at timing 1.
                if (action == 2) {
                    sprite.spriteModel.setSequence(3, 1);
                    sprite.spriteModel.setTiming(1, false);
                }
            }
        } else {
            // For an unchanged action, the timing is reset only when motion differs from the
            // current frameTicks, so a running sequence is not restarted on every update.
            if (motion != sprite.spriteModel.frameTicks) {
                sprite.spriteModel.setTiming(motion, false);
            }
        }
    }

}
